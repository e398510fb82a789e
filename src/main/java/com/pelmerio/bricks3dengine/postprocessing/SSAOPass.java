package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.DepthTexture;

/**
 * Screen-space ambient occlusion: darkens creases and corners. The pass draws the scene once
 * more into a target of its own, for its depth, then compares each pixel's depth with that of
 * samples around it: the more samples lie in front of it, the darker the pixel.
 */
public class SSAOPass extends ShaderPass {

    private final int samples;
    private int downsampleRatio = 2;
    private float power = 1f;
    private float minZ = 0.001f;
    private RenderTarget depthTarget;
    private final Vector2 nearFar = new Vector2();

    /**
     * samples is the number of depth samples per pixel.
     */
    public SSAOPass(int samples) {
        this.samples = samples;
    }

    /**
     * The depth target is the screen size divided by this; 1 keeps full resolution.
     */
    public void setDownsampleRatio(int downsampleRatio) {
        this.downsampleRatio = Math.max(1, downsampleRatio);
    }

    /**
     * The exponent of the unoccluded share: below 1 lightens the occlusion, above 1 darkens it.
     */
    public void setPower(float power) {
        this.power = power;
    }

    /**
     * How much nearer, as a share of the pixel's own distance, a sample must be to occlude it;
     * keeps flat surfaces from darkening themselves.
     */
    public void setMinZ(float minZ) {
        this.minZ = minZ;
    }

    @Override
    public void render(RenderTarget writeBuffer, RenderTarget readBuffer) {
        final int width = Math.max(1, Math.round(postProcessing.resolution.x / downsampleRatio));
        final int height = Math.max(1, Math.round(postProcessing.resolution.y / downsampleRatio));
        if (depthTarget == null || depthTarget.getWidth() != width || depthTarget.getHeight() != height) {
            depthTarget = new RenderTarget(width, height);
            depthTarget.setDepthTexture(new DepthTexture(width, height));
        }
        postProcessing.getRenderer().drawFrame(renderScene, renderCamera, depthTarget);
        super.render(writeBuffer, readBuffer);
    }

    @Override
    protected Uniform[] getUniforms() {
        return new Uniform[]{
                new Uniform("depthMap", Uniform.Type.t),
                new Uniform("sceneNearFar", Uniform.Type.v2, nearFar),
                new Uniform("power", Uniform.Type.f, power),
                new Uniform("minZ", Uniform.Type.f, minZ)
        };
    }

    @Override
    protected void updateUniforms(@NonNull ShaderMaterial material) {
        // The quad is drawn with the chain's own camera, so the scene camera's planes are passed
        // here rather than through cameraNearFar.
        nearFar.set(renderCamera.getNear(), renderCamera.getFar());
        material.uniform("depthMap").value = depthTarget.getDepthTexture();
        material.uniform("power").value = power;
        material.uniform("minZ").value = minZ;
    }

    @NonNull
    @Override
    protected String getFragmentShader() {
        // The samples lie on a spiral out to 16 pixels. linearDepth turns the [0, 1] depth of a
        // perspective projection back into a distance from the camera. Samples more than 5% of
        // the distance nearer count less and less, so that a far background object next to a
        // near one does not darken it.
        return StringUtils.join(
                "#define SAMPLES " + samples,
                "uniform sampler2D texScreen;",
                "uniform sampler2D depthMap;",
                "uniform vec2 resolution;",
                "uniform vec2 sceneNearFar;",
                "uniform float power;",
                "uniform float minZ;",
                "varying vec2 vUV;",
                "float linearDepth(vec2 uv) {",
                    "float z = texture2D(depthMap, uv).r;",
                    "return sceneNearFar.x * sceneNearFar.y / (sceneNearFar.y - z * (sceneNearFar.y - sceneNearFar.x));",
                "}",
                "void main() {",
                "float depth = linearDepth(vUV);",
                "float occlusion = 0.0;",
                "for (int i = 0; i < SAMPLES; i++) {",
                    "float f = (float(i) + 0.5) / float(SAMPLES);",
                    "float angle = float(i) * 2.39996;",
                    "vec2 offset = vec2(cos(angle), sin(angle)) * f * 16.0 / resolution;",
                    "float diff = (depth - linearDepth(vUV + offset)) / depth;",
                    "occlusion += step(minZ, diff) * max(0.0, 1.0 - diff * 20.0);",
                "}",
                "float ao = pow(1.0 - occlusion / float(SAMPLES), power);",
                "vec4 texel = texture2D(texScreen, vUV);",
                "gl_FragColor = vec4(texel.rgb * ao, texel.a);",
                "}"
        );
    }
}
