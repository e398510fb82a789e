package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A textured quad that always faces the camera, turned by a rotation in radians.
 */
public class SpriteMaterial extends MeshMaterial {

    private float rotation = 0f;

    public SpriteMaterial() {
    }

    public SpriteMaterial(Texture texture) {
        super(texture);
    }

    public float getRotation() {
        return rotation;
    }

    public SpriteMaterial setRotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
