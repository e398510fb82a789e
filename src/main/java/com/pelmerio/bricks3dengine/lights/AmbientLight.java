package com.pelmerio.bricks3dengine.lights;

/**
 * Lights every surface equally, whatever its direction.
 */
public class AmbientLight extends Light {

    public AmbientLight(int color) {
        super(color, 1f);
    }
}
