package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.StringUtils;

/**
 * A rifle scope: the picture shows through a round hole, 90% of the shorter screen side wide,
 * with black cross hairs; everything outside is black.
 */
public class TelescopicSightPass extends ShaderPass {

    @NonNull
    @Override
    protected String getFragmentShader() {
        // p is the position from the centre in units of the shorter side, so the hole stays
        // round on any aspect. The hairs are two pixels wide.
        return StringUtils.join(
                "uniform sampler2D texScreen;",
                "uniform vec2 resolution;",
                "varying vec2 vUV;",
                "void main() {",
                "vec4 texel = texture2D(texScreen, vUV);",
                "float side = min(resolution.x, resolution.y);",
                "vec2 p = (vUV - 0.5) * resolution / side;",
                "float hole = 1.0 - smoothstep(0.445, 0.45, length(p));",
                "float hairWidth = 1.0 / side;",
                "float hair = max(1.0 - step(hairWidth, abs(p.x)), 1.0 - step(hairWidth, abs(p.y)));",
                "gl_FragColor = vec4(texel.rgb * (1.0 - hair) * hole, 1.0);",
                "}"
        );
    }
}
