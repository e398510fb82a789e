package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.shader.Uniform;

/**
 * Turns the screen into shades of one colour: each pixel's luma times the colour, mixed over the
 * picture by opacity. White at full opacity, the default, gives black and white.
 */
public class ColorifyPass extends ShaderPass {

    private int color = 0xffffff;
    private float opacity = 1f;

    /**
     * Only the RGB part is used.
     */
    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    @Override
    protected Uniform[] getUniforms() {
        return new Uniform[]{
                new Uniform("tintColor", Uniform.Type.c, color),
                new Uniform("tintOpacity", Uniform.Type.f, opacity)
        };
    }

    @Override
    protected void updateUniforms(@NonNull ShaderMaterial material) {
        material.uniform("tintColor").value = color;
        material.uniform("tintOpacity").value = opacity;
    }

    @NonNull
    @Override
    protected String getFragmentShader() {
        return StringUtils.join(
                "uniform sampler2D texScreen;",
                "uniform vec3 tintColor;",
                "uniform float tintOpacity;",
                "const vec3 luma = vec3(0.299, 0.587, 0.114);",
                "varying vec2 vUV;",
                "void main() {",
                "vec4 texel = texture2D(texScreen, vUV);",
                "vec3 tinted = dot(texel.rgb, luma) * tintColor;",
                "gl_FragColor = vec4(mix(texel.rgb, tinted, tintOpacity), texel.a);",
                "}"
        );
    }
}
