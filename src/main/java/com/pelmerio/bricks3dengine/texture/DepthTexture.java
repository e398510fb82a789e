package com.pelmerio.bricks3dengine.texture;

/**
 * A texture that receives the depth of what is drawn into a render target; it has no image of its
 * own.
 */
public class DepthTexture extends Texture {
    private final int width;
    private final int height;

    public DepthTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.minFilter = Filter.NEAREST;
        this.magFilter = Filter.NEAREST;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
