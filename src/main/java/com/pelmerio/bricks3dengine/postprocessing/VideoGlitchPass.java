/*
 * Renders the screen as a disturbed video signal. getUniforms gives the shader the four settings
 * held in the fields, plus a repeating grayscale noise texture loaded through the context. The
 * fragment shader shifts rows sideways, splits the red and blue channels apart, adds flickering
 * noise and darkens horizontal bands. The setters return the pass so that calls can be chained.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.shader.Uniform;

public class VideoGlitchPass extends EffectPass {

    /**
     * noiseIntensity scales both the flicker and the dark bands, speed sets how fast the channel
     * split and the roll change, and amplitude caps the channel split in texture units.
     */
    private float noiseIntensity = 0.4f;
    private float speed = 0.05f;
    private float amplitude = 0.1f;
    private boolean verticalMovement = false;
    /**
     * Used only to load the noise drawable in getUniforms.
     */
    private final Context context;

    /**
     * The noise texture is read from context's resources.
     */
    public VideoGlitchPass(@NonNull Context context) {
        this.context = context;
    }

    @Override
    protected Uniform[] getUniforms() {
        // A new Texture is built on every call. REPEAT matters because the noise lookups use
        // coordinates far outside 0 to 1, such as time * 400.
        Texture texture = new Texture(context, R.drawable.grayscale_noise);
        texture.setTileMode(Texture.TileMode.REPEAT);
        // The shader declares verticalMovement as a float, so the flag is sent as 1 or 0 and
        // multiplies the roll offset.
        return new Uniform[]{
            new Uniform("noiseIntensity", "f", noiseIntensity),
            new Uniform("speed", "f", speed),
            new Uniform("amplitude", "f", amplitude),
            new Uniform("verticalMovement", "f", verticalMovement ? 1f : 0f),
            new Uniform("texNoise", "t", texture)
        };
    }

    /**
     * The define comes after rolledUV, so that function still reads the varying itself. With speed
     * 0.05 at time 10 the offset is fract(0.5) = 0.5, so vUV.y 0.7 reads row 0.2.
     */
    @Override
    protected String getFragmentShader() {
        // rgbWave moves rows sideways by a pixel count divided by resolution.x, and the step terms
        // fire only near sine peaks to add rare jumps of 12 and -18 pixels. shift is noise to the
        // power 8, so it stays near zero (0.5 gives about 0.004) until the noise nears 1; it is
        // added to both coordinates for red and subtracted for blue. sin(vUV.y * 1200.0) gives
        // about 191 dark bands.
        return StringUtils.join(
                "precision highp float;",
                "uniform float time;",
                "uniform float noiseIntensity;",
                "uniform float speed;",
                "uniform float amplitude;",
                "uniform vec2 resolution;",
                "uniform sampler2D texScreen;",
                "uniform sampler2D texNoise;",
                "varying vec2 vUV;",
                "#include \"utils.glsl\"",
                "float noise(vec2 uv) {",
                    "return texture2D(texNoise, uv).x;",
                "}",
                // With vertical movement the picture rolls up, once per 1 / speed seconds: main
                // reads the rolled position wherever it names vUV.
                "uniform float verticalMovement;",
                "vec2 rolledUV() {",
                    "return vec2(vUV.x, fract(vUV.y + verticalMovement * fract(time * speed)));",
                "}",
                "#define vUV uvRolled",
                "void main() {",
                "vec2 uvRolled = rolledUV();",
                "float y = vUV.y * resolution.y;",
                "float rgbWave = (",
                    "noise(vec2(y * 0.01, time * 400.0)) * 2.0",
                    "* noise(vec2(y * 0.02, time * 200.0)) * 4.0",
                    "+ step(0.9995, sin(y * 0.005 + time * 1.6)) * 12.0",
                    "+ step(0.9999, sin(y * 0.005 + time * 2.0)) * -18.0",
                ") / resolution.x;",
                "float whiteNoise = (random(vUV + mod(time, 10.0)) * 2.0 - 1.0) * (noiseIntensity * 0.5);",
                "float shift = pow(noise(vec2(speed * time, 2.0 * speed * time / 25.0)), 8.0) * amplitude;",
                "vec4 finalColor = vec4(",
                    "texture2D(texScreen, vec2(vUV.x + rgbWave, vUV.y) + shift).r,",
                    "texture2D(texScreen, vec2(vUV.x + rgbWave, vUV.y)).g,",
                    "texture2D(texScreen, vec2(vUV.x + rgbWave, vUV.y) - shift).b,",
                    "1.0",
                ");",
                "float lineNoise = (sin(vUV.y * 1200.0) + 1.0) / 2.0 * noiseIntensity;",
                "gl_FragColor = finalColor + whiteNoise - lineNoise;",
                "}"
        );
    }

    public float getNoiseIntensity() {
        return noiseIntensity;
    }

    public VideoGlitchPass setNoiseIntensity(float noiseIntensity) {
        this.noiseIntensity = noiseIntensity;
        return this;
    }

    public float getSpeed() {
        return speed;
    }

    public VideoGlitchPass setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public float getAmplitude() {
        return amplitude;
    }

    public VideoGlitchPass setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        return this;
    }

    /**
     * Like the other settings, read when the pass builds its material on its first render.
     */
    public VideoGlitchPass setVerticalMovement(boolean verticalMovement) {
        this.verticalMovement = verticalMovement;
        return this;
    }

}
