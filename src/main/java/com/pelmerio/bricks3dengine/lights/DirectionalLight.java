package com.pelmerio.bricks3dengine.lights;

/**
 * Parallel light shining from its position towards the origin.
 */
public class DirectionalLight extends Light {

    public DirectionalLight(int color) {
        super(color, 1f);
    }

    public DirectionalLight(int color, float intensity) {
        super(color, intensity);
    }
}
