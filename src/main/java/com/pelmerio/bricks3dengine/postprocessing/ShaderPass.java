package com.pelmerio.bricks3dengine.postprocessing;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

/**
 * A full-screen pass of one shader whose settings may change while it is in the chain. The
 * uniforms of EffectPass.getUniforms are read once, when the material is built; updateUniforms
 * runs before every draw and copies the pass's current settings into them.
 */
public abstract class ShaderPass extends EffectPass {

    @Override
    public void render(RenderTarget writeBuffer, RenderTarget readBuffer) {
        updateUniforms(getMaterial());
        super.render(writeBuffer, readBuffer);
    }

    /**
     * Does nothing by default.
     */
    protected void updateUniforms(@NonNull ShaderMaterial material) {

    }
}
