package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.shader.Uniform;

/**
 * The sky drawn on a dome around the camera: a vertical gradient of up to MAX_COLORS colours at
 * their stops (0 straight down, 1 straight up), a sun towards sunPosition, drifting clouds and, in
 * night mode, stars. update() moves the clouds on.
 */
public class SkyMaterial extends ShaderMaterial {

    public static final int MAX_COLORS = 8;

    /**
     * GLSL value noise shared with the starfield.
     */
    static final String NOISE_GLSL = StringUtils.join(
            "float hash(vec3 p) {",
                "return fract(sin(dot(p, vec3(12.9898, 78.233, 45.164))) * 43758.5453);",
            "}",
            "float noise(vec3 p) {",
                "vec3 i = floor(p);",
                "vec3 f = fract(p);",
                "f = f * f * (3.0 - 2.0 * f);",
                "float x00 = mix(hash(i), hash(i + vec3(1.0, 0.0, 0.0)), f.x);",
                "float x10 = mix(hash(i + vec3(0.0, 1.0, 0.0)), hash(i + vec3(1.0, 1.0, 0.0)), f.x);",
                "float x01 = mix(hash(i + vec3(0.0, 0.0, 1.0)), hash(i + vec3(1.0, 0.0, 1.0)), f.x);",
                "float x11 = mix(hash(i + vec3(0.0, 1.0, 1.0)), hash(i + vec3(1.0, 1.0, 1.0)), f.x);",
                "return mix(mix(x00, x10, f.y), mix(x01, x11, f.y), f.z);",
            "}");

    /**
     * The gradient of the colors and stops uniforms.
     */
    static final String GRADIENT_GLSL = StringUtils.join(
            "vec3 gradient(float h) {",
                "vec3 result = colors[0];",
                "for (int i = 1; i < " + MAX_COLORS + "; i++) {",
                    "if (i < colorCount) {",
                        "result = mix(result, colors[i], smoothstep(stops[i - 1], stops[i], h));",
                    "}",
                "}",
                "return result;",
            "}");

    static final String DOME_VERTEX_SHADER = StringUtils.join(
            "varying vec3 vDirection;",
            "void main() {",
                "vDirection = position;",
                "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
            "}");

    private final Vector3 sunPosition = new Vector3(0, 1, 0);

    /**
     * The context is not kept; the shaders are built in.
     */
    public SkyMaterial(Context context) {
        super("SkyMaterial");
        addUniform("colors", Uniform.Type.fv3, new float[MAX_COLORS * 3]);
        addUniform("stops", Uniform.Type.fv1, new float[MAX_COLORS]);
        addUniform("colorCount", Uniform.Type.i, 0);
        addUniform("sunPosition", Uniform.Type.v3, sunPosition);
        addUniform("sunScale", Uniform.Type.f, 0.025f);
        addUniform("cloudScale", Uniform.Type.f, 1f);
        addUniform("starDistance", Uniform.Type.f, 10f);
        addUniform("nightMode", Uniform.Type.b, false);
        addUniform("time", Uniform.Type.f, 0f);
        setVertexShader(DOME_VERTEX_SHADER);
        setFragmentShader(
                "#define MAX_COLORS " + MAX_COLORS,
                "uniform vec3 color;",
                "uniform vec3 colors[MAX_COLORS];",
                "uniform float stops[MAX_COLORS];",
                "uniform int colorCount;",
                "uniform vec3 sunPosition;",
                "uniform float sunScale;",
                "uniform float cloudScale;",
                "uniform float starDistance;",
                "uniform bool nightMode;",
                "uniform float time;",
                "varying vec3 vDirection;",
                NOISE_GLSL,
                GRADIENT_GLSL,
                "void main() {",
                    "vec3 direction = normalize(vDirection);",
                    "vec3 sky = colorCount > 0 ? gradient(direction.y * 0.5 + 0.5) : color;",
                    "if (nightMode) {",
                        "float star = step(0.997, hash(floor(direction * starDistance * 10.0)));",
                        "sky += vec3(star) * max(direction.y, 0.0);",
                    "}",
                    "float sunDot = dot(direction, normalize(sunPosition));",
                    "sky = mix(sky, vec3(1.0), smoothstep(1.0 - sunScale, 1.0 - sunScale * 0.5, sunDot));",
                    "vec2 cloudUV = direction.xz / max(direction.y, 0.05) * cloudScale * 0.1;",
                    "float clouds = smoothstep(0.55, 0.85, noise(vec3(cloudUV, time * 0.02)));",
                    "sky = mix(sky, color, clouds * step(0.0, direction.y) * 0.6);",
                    "gl_FragColor = vec4(sky, 1.0);",
                "}");
        setDepthTest(false);
        setDepthMask(false);
        setFaceCulling(FaceCulling.FRONT);
    }

    /**
     * Up to MAX_COLORS gradient colours with their stops, in rising order.
     */
    public SkyMaterial setColors(int[] colors, float[] stops) {
        setGradient(this, colors, stops);
        return this;
    }

    static void setGradient(ShaderMaterial material, int[] colors, float[] stops) {
        int count = Math.min(Math.min(colors.length, stops.length), MAX_COLORS);
        float[] colorValues = (float[]) material.uniform("colors").value;
        float[] stopValues = (float[]) material.uniform("stops").value;
        for (int i = 0; i < count; i++) {
            colorValues[i * 3] = ((colors[i] >> 16) & 0xFF) / 255f;
            colorValues[i * 3 + 1] = ((colors[i] >> 8) & 0xFF) / 255f;
            colorValues[i * 3 + 2] = (colors[i] & 0xFF) / 255f;
            stopValues[i] = stops[i];
        }
        material.uniform("colorCount").value = count;
    }

    /**
     * The sun is seen in the direction of this point from the dome's center.
     */
    public SkyMaterial setSunPosition(Vector3 position) {
        sunPosition.copy(position);
        return this;
    }

    /**
     * The sun's size, as 1 minus the cosine of its radius seen from the center.
     */
    public SkyMaterial setSunScale(float sunScale) {
        uniform("sunScale").value = sunScale;
        return this;
    }

    /**
     * Larger values make more, smaller clouds.
     */
    public SkyMaterial setCloudScale(float cloudScale) {
        uniform("cloudScale").value = cloudScale;
        return this;
    }

    /**
     * Larger values make the stars smaller and denser.
     */
    public SkyMaterial setStarDistance(float starDistance) {
        uniform("starDistance").value = starDistance;
        return this;
    }

    public SkyMaterial setNightMode(boolean nightMode) {
        uniform("nightMode").value = nightMode;
        return this;
    }

    /**
     * Moves the clouds on by delta seconds.
     */
    public void update(float delta) {
        uniform("time").value = (Float) uniform("time").value + delta;
    }
}
