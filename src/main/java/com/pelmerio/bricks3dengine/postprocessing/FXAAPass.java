/*
 * Supplies the fragment shader of an antialiasing pass that blurs along edges. Each pixel reads
 * its centre and four diagonal neighbours from texScreen, turns them into luma with the LUMA
 * weights and estimates the edge direction from the differences of the diagonal lumas. Two blends
 * are taken along that direction. The wider one is kept unless its luma leaves the range of the
 * five samples, and then the narrower one is used.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.core.StringUtils;

public class FXAAPass extends EffectPass {

    @Override
    protected String getFragmentShader() {
        // dirReduce, at least 1/128, keeps the division by the smaller direction component finite
        // in flat areas, and the scaled direction is clamped to 8 pixels each way before inverseVP
        // turns it into texture units. rgbA averages taps at -1/6 and +1/6 of that vector, while
        // rgbB mixes rgbA half and half with taps at -1/2 and +1/2. vec4(LUMA, 0.0) leaves alpha
        // out of lumaB.
        return StringUtils.join(
                "#define FXAA_REDUCE_MIN (1.0/128.0)",
                "#define FXAA_REDUCE_MUL (1.0/8.0)",
                "#define FXAA_SPAN_MAX 8.0",
                "#define LUMA vec3(0.299, 0.587, 0.114)",
                "uniform sampler2D texScreen;",
                "uniform vec2 resolution;",
                "void main() {",
                    "vec2 inverseVP = vec2(1.0 / resolution.x, 1.0 / resolution.y);",
                    "vec3 rgbNW = texture2D(texScreen, (gl_FragCoord.xy + vec2(-1.0, -1.0)) * inverseVP).xyz;",
                    "vec3 rgbNE = texture2D(texScreen, (gl_FragCoord.xy + vec2(1.0, -1.0)) * inverseVP).xyz;",
                    "vec3 rgbSW = texture2D(texScreen, (gl_FragCoord.xy + vec2(-1.0, 1.0)) * inverseVP).xyz;",
                    "vec3 rgbSE = texture2D(texScreen, (gl_FragCoord.xy + vec2(1.0, 1.0)) * inverseVP).xyz;",
                    "vec4 rgbaM  = texture2D(texScreen, gl_FragCoord.xy  * inverseVP);",
                    "vec3 rgbM  = rgbaM.xyz;",
                    "float lumaNW = dot(rgbNW, LUMA);",
                    "float lumaNE = dot(rgbNE, LUMA);",
                    "float lumaSW = dot(rgbSW, LUMA);",
                    "float lumaSE = dot(rgbSE, LUMA);",
                    "float lumaM  = dot(rgbM,  LUMA);",
                "float lumaMin = min(lumaM, min(min(lumaNW, lumaNE), min(lumaSW, lumaSE)));",
                "float lumaMax = max(lumaM, max(max(lumaNW, lumaNE) , max(lumaSW, lumaSE)));",
                "vec2 dir;",
                "dir.x = -((lumaNW + lumaNE) - (lumaSW + lumaSE));",
                "dir.y =  ((lumaNW + lumaSW) - (lumaNE + lumaSE));",
                "float dirReduce = max((lumaNW + lumaNE + lumaSW + lumaSE) * (0.25 * FXAA_REDUCE_MUL), FXAA_REDUCE_MIN);",
                "float rcpDirMin = 1.0 / (min(abs(dir.x), abs(dir.y)) + dirReduce);",
                "dir = min(vec2(FXAA_SPAN_MAX, FXAA_SPAN_MAX),",
                "max(vec2(-FXAA_SPAN_MAX, -FXAA_SPAN_MAX),",
                "dir * rcpDirMin)) * inverseVP;",
                "vec4 rgbA = (1.0/2.0) * (",
                "texture2D(texScreen,  gl_FragCoord.xy  * inverseVP + dir * (1.0/3.0 - 0.5)) +",
                "texture2D(texScreen,  gl_FragCoord.xy  * inverseVP + dir * (2.0/3.0 - 0.5)));",
                "vec4 rgbB = rgbA * (1.0/2.0) + (1.0/4.0) * (",
                "texture2D(texScreen,  gl_FragCoord.xy  * inverseVP + dir * (0.0/3.0 - 0.5)) +",
                "texture2D(texScreen,  gl_FragCoord.xy  * inverseVP + dir * (3.0/3.0 - 0.5)));",
                "float lumaB = dot(rgbB, vec4(LUMA, 0.0));",
                "if ((lumaB < lumaMin) || (lumaB > lumaMax)) {",
                    "gl_FragColor = rgbA;",
                "}",
                "else gl_FragColor = rgbB;",
                "}"
        );
    }

}
