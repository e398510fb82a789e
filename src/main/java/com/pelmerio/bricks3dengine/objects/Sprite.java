package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A textured quad of width by height (times the scale) centred on its position that always faces
 * the camera. With a direction set, it is stretched along that world direction instead of turning
 * freely (e.g. a bullet trail); with fixedSize, its size is kept on screen whatever the distance.
 */
public class Sprite extends Object3D {

    private float width = 1;
    private float height = 1;
    private Vector3 direction;
    private boolean fixedSize = false;

    public Sprite() {
    }

    public Sprite(SpriteMaterial material) {
        super(null, material);
    }

    public Sprite(SpriteMaterial material, float width, float height) {
        super(null, material);
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * The live vector (callers update it in place), or null for a free billboard.
     */
    public Vector3 getDirection() {
        return direction;
    }

    public void setDirection(Vector3 direction) {
        this.direction = direction;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    @Override
    public Sprite copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof Sprite) {
            Sprite sprite = (Sprite) source;
            width = sprite.width;
            height = sprite.height;
            direction = sprite.direction != null ? sprite.direction.clone() : null;
            fixedSize = sprite.fixedSize;
        }
        return this;
    }

    @Override
    public Sprite clone() {
        return new Sprite().copy(this, true);
    }
}
