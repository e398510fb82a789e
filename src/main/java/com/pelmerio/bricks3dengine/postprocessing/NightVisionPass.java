package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.StringUtils;

/**
 * Night-vision goggles: the luma, doubled, in green, with flickering grain, scanlines and a dark
 * rim.
 */
public class NightVisionPass extends ShaderPass {

    @NonNull
    @Override
    protected String getFragmentShader() {
        // The grain changes every frame because time moves the noise lookup. The scanlines are
        // two pixels apart; the rim darkens by up to 37.5% in the corners.
        return StringUtils.join(
                "uniform sampler2D texScreen;",
                "uniform vec2 resolution;",
                "uniform float time;",
                "const vec3 luma = vec3(0.299, 0.587, 0.114);",
                "varying vec2 vUV;",
                "float grain(vec2 co) {",
                    "return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);",
                "}",
                "void main() {",
                "vec4 texel = texture2D(texScreen, vUV);",
                "float light = clamp(dot(texel.rgb, luma) * 2.0, 0.0, 1.0);",
                "light += (grain(vUV + fract(time)) - 0.5) * 0.2;",
                "float scanline = 0.9 + 0.1 * sin(vUV.y * resolution.y * 3.14159);",
                "vec2 d = vUV - 0.5;",
                "float rim = 1.0 - dot(d, d) * 0.75;",
                "gl_FragColor = vec4(vec3(0.1, 0.95, 0.2) * light * scanline * rim, texel.a);",
                "}"
        );
    }
}
