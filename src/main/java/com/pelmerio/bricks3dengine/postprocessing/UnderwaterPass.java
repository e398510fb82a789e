/*
 * Supplies the base effect pass with a fragment shader and a colour uniform. The shader shifts
 * each lookup position by time-driven waves, samples the screen, reduces the texel to grey and
 * blends it toward the colour, keeping the original alpha.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.shader.Uniform;

/**
 * Tints the screen toward a fixed colour and warps the lookup position over time, giving a wavy
 * underwater look.
 */
public class UnderwaterPass extends EffectPass {
    /**
     * Stays 0 until setColor is called.
     */
    private int color;

    @Override
    protected Uniform[] getUniforms() {
        // A new array is built on each call, so it carries whatever colour was last set.
        return new Uniform[]{
                new Uniform("color", Uniform.Type.c, color)
        };
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected String getFragmentShader() {
        // Each axis's offset is at most the sum of its two wave amplitudes: 0.0039 in y and 0.0049
        // in x. Mixing with 0.4 gives, for grey 0.5 and a colour channel of 1.0, 0.5*0.6 + 1.0*0.4
        // = 0.7.
        return StringUtils.join(
                "uniform vec3 color;",

                "uniform float time;",

                "uniform sampler2D texScreen;",

                "const vec3 luma = vec3(0.299, 0.587, 0.114);",

                "varying vec2 vUV;",

                "void main() {",

                "vec2 uv = vec2(vUV);",

                "uv.y += (cos((uv.y + (time * 0.04)) * 45.0) * 0.0019) + (cos((uv.y + (time * 0.1)) * 10.0) * 0.002);",
                "uv.x += (sin((uv.y + (time * 0.07)) * 15.0) * 0.0029) + (sin((uv.y + (time * 0.1)) * 15.0) * 0.002);",

                "vec4 texel = texture2D(texScreen, uv);",

                "float v = dot(texel.rgb, luma);",

                "gl_FragColor = vec4(mix(vec3(v), color, 0.4), texel.a);",

                "}"
        );
    }
}
