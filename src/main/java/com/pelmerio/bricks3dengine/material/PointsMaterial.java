package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Points drawn as squares of a size in pixels, optionally textured; a size per point when sizes
 * is filled.
 */
public class PointsMaterial extends Material {

    /**
     * One size per point; empty to use the material size.
     */
    public final FloatArrayBuffer sizes;
    private float size = 1f;
    private Texture texture;

    public PointsMaterial() {
        this(null);
    }

    public PointsMaterial(Texture texture) {
        this(texture, 1);
    }

    /**
     * sizeItemSize is how many floats of sizes belong to one point.
     */
    protected PointsMaterial(Texture texture, int sizeItemSize) {
        this.texture = texture;
        this.sizes = new FloatArrayBuffer(sizeItemSize);
    }

    public float getSize() {
        return size;
    }

    public PointsMaterial setSize(float size) {
        this.size = size;
        return this;
    }

    public Texture getTexture() {
        return texture;
    }

    public PointsMaterial setTexture(Texture texture) {
        this.texture = texture;
        return this;
    }

    @Override
    public void onDestroy() {
        if (texture != null) {
            texture.onDestroy();
        }
    }
}
