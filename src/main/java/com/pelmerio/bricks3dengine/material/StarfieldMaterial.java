/*
 * Builds a shader material that paints a sky dome from the inside, using SkyMaterial's shared dome
 * vertex shader, noise and gradient GLSL. For each pixel, the fragment shader takes a vertical
 * gradient from the view direction's y (mapped from -1..1 to 0..1), or the color uniform when
 * colorCount is 0. It then optionally blends in a noise nebula and adds stars. Every setter writes
 * straight into a uniform registered in the constructor.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.shader.Uniform;

/**
 * Space drawn on a dome around the camera: a gradient of up to SkyMaterial.MAX_COLORS colours,
 * stars, and optionally a nebula cloud shading between two colours.
 */
public class StarfieldMaterial extends ShaderMaterial {

    public StarfieldMaterial() {
        super("StarfieldMaterial");
        // The colours are stored as packed RGB triples, so the array holds MAX_COLORS * 3 floats;
        // colorCount 0 turns the gradient off.
        addUniform("colors", Uniform.Type.fv3, new float[SkyMaterial.MAX_COLORS * 3]);
        addUniform("stops", Uniform.Type.fv1, new float[SkyMaterial.MAX_COLORS]);
        addUniform("colorCount", Uniform.Type.i, 0);
        // Stars come from hashing cells of floor(direction * starDistance * 10), so the default of
        // 10 splits the unit direction into steps of 0.01. Only hashes above 0.996 light a cell,
        // at brightness 0.5 to 1.
        addUniform("starDistance", Uniform.Type.f, 10f);
        addUniform("nebulaVisible", Uniform.Type.b, false);
        addUniform("nebulaColor1", Uniform.Type.c, 0x000000);
        addUniform("nebulaColor2", Uniform.Type.c, 0x000000);
        setVertexShader(SkyMaterial.DOME_VERTEX_SHADER);
        setFragmentShader(
                "#define MAX_COLORS " + SkyMaterial.MAX_COLORS,
                "uniform vec3 color;",
                "uniform vec3 colors[MAX_COLORS];",
                "uniform float stops[MAX_COLORS];",
                "uniform int colorCount;",
                "uniform float starDistance;",
                "uniform bool nebulaVisible;",
                "uniform vec3 nebulaColor1;",
                "uniform vec3 nebulaColor2;",
                "varying vec3 vDirection;",
                SkyMaterial.NOISE_GLSL,
                SkyMaterial.GRADIENT_GLSL,
                "void main() {",
                    "vec3 direction = normalize(vDirection);",
                    "vec3 space = colorCount > 0 ? gradient(direction.y * 0.5 + 0.5) : color;",
                    "if (nebulaVisible) {",
                        "float cloud = noise(direction * 3.0) * 0.6 + noise(direction * 7.0) * 0.4;",
                        "space = mix(space, mix(nebulaColor1, nebulaColor2, cloud), smoothstep(0.4, 0.8, cloud) * 0.7);",
                    "}",
                    "vec3 cell = floor(direction * starDistance * 10.0);",
                    "float star = step(0.996, hash(cell)) * (0.5 + 0.5 * hash(cell + 7.0));",
                    "gl_FragColor = vec4(space + vec3(star), 1.0);",
                "}");
        // With no depth test or depth writes, the dome never hides geometry drawn after it.
        setDepthTest(false);
        setDepthMask(false);
        // Culling front faces keeps the inner faces seen from within the dome.
        setFaceCulling(FaceCulling.FRONT);
    }

    /**
     * The context is not kept; the shaders are built in.
     */
    public StarfieldMaterial(Context context) {
        this();
    }

    /**
     * Up to SkyMaterial.MAX_COLORS gradient colours with their stops, in rising order.
     */
    public StarfieldMaterial setColors(int[] colors, float[] stops) {
        SkyMaterial.setGradient(this, colors, stops);
        return this;
    }

    /**
     * Larger values make the stars smaller and denser.
     */
    public StarfieldMaterial setStarDistance(float starDistance) {
        uniform("starDistance").value = starDistance;
        return this;
    }

    public StarfieldMaterial setNebulaVisible(boolean nebulaVisible) {
        // The cloud mixes noise at scales 3 and 7, weighted 0.6 and 0.4. Smoothstep from 0.4 to
        // 0.8 lets the nebula cover at most 70% of the background.
        uniform("nebulaVisible").value = nebulaVisible;
        return this;
    }

    public StarfieldMaterial setNebulaColors(int color1, int color2) {
        // The shade runs from color1 at cloud 0 to color2 at cloud 1.
        uniform("nebulaColor1").value = color1;
        uniform("nebulaColor2").value = color2;
        return this;
    }
}
