package com.pelmerio.bricks3dengine.lights;

/**
 * Shines in all directions from its position, fading to nothing at distance (0 means it never
 * fades). The colour comes as a float holding the 0xRRGGBB value, e.g. (float) 0xFFFFFF.
 */
public class PointLight extends Light {

    private float distance = 0;

    public PointLight(float color, float intensity) {
        super((int) color, intensity);
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
