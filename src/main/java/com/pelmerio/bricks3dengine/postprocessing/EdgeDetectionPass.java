package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.shader.Uniform;

/**
 * Draws lines in one colour where the brightness of the picture changes sharply (a Sobel filter
 * on the luma), e.g. along the edges of bricks.
 */
public class EdgeDetectionPass extends ShaderPass {

    private int color = 0x000000;
    private float lineWidth = 1f;

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    /**
     * In pixels: the distance of the filter's taps from the centre, so below 1 gives thinner,
     * fainter lines.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    protected Uniform[] getUniforms() {
        return new Uniform[]{
                new Uniform("edgeColor", Uniform.Type.c, color),
                new Uniform("lineWidth", Uniform.Type.f, lineWidth)
        };
    }

    @Override
    protected void updateUniforms(@NonNull ShaderMaterial material) {
        material.uniform("edgeColor").value = color;
        material.uniform("lineWidth").value = lineWidth;
    }

    @NonNull
    @Override
    protected String getFragmentShader() {
        // gx and gy are the horizontal and vertical Sobel sums; a full black-to-white step gives
        // a gradient of 4, so the edge strength is saturated well before that.
        return StringUtils.join(
                "uniform sampler2D texScreen;",
                "uniform vec2 resolution;",
                "uniform vec3 edgeColor;",
                "uniform float lineWidth;",
                "const vec3 luma = vec3(0.299, 0.587, 0.114);",
                "varying vec2 vUV;",
                "float lumaAt(vec2 offset) {",
                    "return dot(texture2D(texScreen, vUV + offset).rgb, luma);",
                "}",
                "void main() {",
                "vec2 o = lineWidth / resolution;",
                "float tl = lumaAt(vec2(-o.x, o.y));",
                "float t = lumaAt(vec2(0.0, o.y));",
                "float tr = lumaAt(vec2(o.x, o.y));",
                "float l = lumaAt(vec2(-o.x, 0.0));",
                "float r = lumaAt(vec2(o.x, 0.0));",
                "float bl = lumaAt(vec2(-o.x, -o.y));",
                "float b = lumaAt(vec2(0.0, -o.y));",
                "float br = lumaAt(vec2(o.x, -o.y));",
                "float gx = (tr + 2.0 * r + br) - (tl + 2.0 * l + bl);",
                "float gy = (tl + 2.0 * t + tr) - (bl + 2.0 * b + br);",
                "float edge = clamp(length(vec2(gx, gy)), 0.0, 1.0);",
                "vec4 texel = texture2D(texScreen, vUV);",
                "gl_FragColor = vec4(mix(texel.rgb, edgeColor, edge), texel.a);",
                "}"
        );
    }
}
