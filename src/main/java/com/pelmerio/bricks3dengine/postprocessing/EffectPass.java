/*
 * Base for effects that draw one shader over the whole screen. getMaterial builds a single
 * ShaderMaterial on first use. It carries resolution, texScreen and time uniforms, the shaders
 * from getVertexShader and getFragmentShader, and any extra uniforms a subclass returns from
 * getUniforms. Each render call refreshes those three uniforms from the chain's read buffer,
 * resolution and renderer clock. It then puts the material on the chain's full-screen quad and
 * draws the quad into writeBuffer. The shader getters read raw resources through the chain's
 * renderer context, so postProcessing must be set before the first render.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.shader.Uniform;

import java.util.Collections;

public abstract class EffectPass extends Pass {

    private ShaderMaterial material;

    @NonNull
    protected ShaderMaterial getMaterial() {
        // The material is built once and cached, so later changes to what getUniforms or the
        // shader getters return never reach it.
        if (material == null) {
            // Create shader material.
            material = new ShaderMaterial(getClass().getSimpleName());
            material.addUniform("resolution", Uniform.Type.v2);
            material.addUniform("texScreen", Uniform.Type.t);
            material.addUniform("time", Uniform.Type.f, 0f);
            // Set default shaders.
            material.setVertexShader(getVertexShader());
            material.setFragmentShader(getFragmentShader());
            // Add material uniforms.
            final Uniform[] uniforms = getUniforms();
            if (uniforms != null) {
                // Subclass uniforms are added after the three shared ones, so they should not
                // reuse those names.
                Collections.addAll(material.uniforms, uniforms);
            }
        }
        return material;
    }

    @Nullable
    protected Uniform[] getUniforms() {
        return null;
    }

    @NonNull
    protected String getVertexShader() {
        return FileUtils.readTextFile(postProcessing.getRenderer().getContext(),
                R.raw.common_pass_vert);
    }

    @NonNull
    protected String getFragmentShader() {
        return FileUtils.readTextFile(postProcessing.getRenderer().getContext(),
                R.raw.common_pass_frag);
    }

    @Override
    public void render(RenderTarget writeBuffer, RenderTarget readBuffer) {
        final GLRenderer renderer = postProcessing.getRenderer();

        final ShaderMaterial material = getMaterial();
        // readBuffer holds the previous pass's output, or the scene when this is the first enabled
        // pass.
        material.uniform("texScreen").value = readBuffer;
        material.uniform("resolution").value = postProcessing.resolution;
        material.uniform("time").value = renderer.clock.getElapsedTime();

        postProcessing.quad.setMaterial(material);
        renderer.drawFrame(postProcessing.scene, postProcessing.camera, writeBuffer);
    }
}
