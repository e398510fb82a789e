package com.pelmerio.bricks3dengine.lights;

import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A light in the scene graph: a colour (0xRRGGBB, any alpha byte is ignored) and an intensity.
 * Lights that shine from somewhere take it from their world position.
 */
public abstract class Light extends Object3D {

    private final int color;
    private final float intensity;

    protected Light(int color, float intensity) {
        this.color = color & 0xFFFFFF;
        this.intensity = intensity;
    }

    public int getColor() {
        return color;
    }

    public float getIntensity() {
        return intensity;
    }
}
