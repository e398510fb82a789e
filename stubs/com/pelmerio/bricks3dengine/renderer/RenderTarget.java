// Stand-in for an off-screen GL render target (the renderer is not rebuilt, see README): a
// texture of a fixed size, optionally with a depth texture, that nothing is drawn into.
package com.pelmerio.bricks3dengine.renderer;

import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

public class RenderTarget extends Texture {

    private final int width;
    private final int height;
    private DepthTexture depthTexture;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Nullable
    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    /**
     * The depth of what is drawn into the target goes into depthTexture, which must be the same
     * size.
     */
    public void setDepthTexture(@Nullable DepthTexture depthTexture) {
        this.depthTexture = depthTexture;
    }
}
