/*
 * A shader material that paints a mesh in a flat base colour everywhere except on one chosen side,
 * which uses the color uniform and optionally a texture. The side becomes a FACE_<side> define.
 * The vertex shader sets drawTexture from the normal along that side's axis, and the fragment
 * shader switches from baseColor to the textured colour only where drawTexture is positive.
 */
package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.geometries.CubeGeometry;
import com.pelmerio.bricks3dengine.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

public class CubeFaceMaterial extends ShaderMaterial {
    public CubeFaceMaterial(CubeGeometry.Side side) {
        super("CubeFaceMaterial-" + side);

        addUniform("map", Uniform.Type.t);
        // baseColor starts as white (0xFFFFFF) until setBaseColor changes it.
        addUniform("baseColor", Uniform.Type.c, 0xFFFFFF);

        defines.put("FACE_" + side, "1");
        defines.put("TEXTURE_ALPHA_MIX", "1");
    }

    public void setBaseColor(int color) {
        uniform("baseColor").value = color;
    }

    public void setTexture(Texture texture) {
        uniform("map").value = texture;
        // Also sets USE_MAP, and nothing in this class removes it again.
        defines.put("USE_MAP", "1");
    }

    @Override
    public String getVertexShader() {
        // vUV flips v, so an input uv.y of 0.25 samples at 0.75. drawTexture is 1 only where the
        // normal component on the chosen axis passes 0.5 in the chosen direction. With FACE_UP, a
        // normal of (0,1,0) gives 1 and (1,0,0) gives 0.
        return StringUtils.join(
                "varying vec2 vUV;",
                "varying float drawTexture;",

                "#include <utils>",
                "#include <lights_lambert_pars_vert>",
                "#include <fog_pars_vert>",

                "void main() {",

                    "vUV = vec2(uv.x, 1.0 - uv.y);",
                    "vec4 mvPosition = modelViewMatrix * vec4(position, 1.0);",

                    "#ifdef FACE_UP",
                        "drawTexture = normal.y > 0.5 ? 1.0 : 0.0;",
                    "#elif defined(FACE_DOWN)",
                        "drawTexture = normal.y < -0.5 ? 1.0 : 0.0;",
                    "#elif defined(FACE_RIGHT)",
                        "drawTexture = normal.x > 0.5 ? 1.0 : 0.0;",
                    "#elif defined(FACE_LEFT)",
                        "drawTexture = normal.x < -0.5 ? 1.0 : 0.0;",
                    "#elif defined(FACE_FRONT)",
                        "drawTexture = normal.z > 0.5 ? 1.0 : 0.0;",
                    "#elif defined(FACE_BACK)",
                        "drawTexture = normal.z < -0.5 ? 1.0 : 0.0;",
                    "#endif",

                    "#include <normal_transform_vert>",
                    "#include <lights_lambert_vert>",

                    "#include <fog_vert>",

                    "gl_Position = projectionMatrix * mvPosition;",

                "}");
    }

    @Override
    public String getFragmentShader() {
        // Fragments start opaque in baseColor. drawTexture is interpolated, so any positive value,
        // not only 1, switches to color plus the map.
        return StringUtils.join(
                "uniform vec3 color;",
                "uniform vec3 baseColor;",
                "varying float drawTexture;",

                "#include <utils>",
                "#include <lights_lambert_pars_frag>",
                "#include <map_pars_frag>",
                "#include <fog_pars_frag>",

                "void main() {",

                    "vec4 outputColor = vec4(baseColor, 1.0);",

                    "if (drawTexture > 0.0) {",
                        "outputColor.rgb = color;",
                        "#include <map_frag>",
                    "}",

                    "#include <alphatest_frag>",
                    "#include <lights_lambert_frag>",

                    "#include <fog_frag>",

                    "gl_FragColor = outputColor;",

                "}");
    }
}
