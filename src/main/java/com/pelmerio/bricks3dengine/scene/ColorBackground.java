/*
 * Holds one colour, and on each update has the renderer clear to it; it draws no mesh, so
 * getMaterial returns null.
 */
package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * A plain colour (0xRRGGBB): the renderer clears to it, fully opaque.
 */
public class ColorBackground extends Background {
    private final int color;

    public ColorBackground(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public Material getMaterial() {
        return null;
    }

    @Override
    public void update(GLRenderer renderer, Scene scene, Camera camera, float viewportWidth, float viewportHeight) {
        // OR-ing in 0xFF000000 forces the alpha byte to full whatever color holds, e.g. 0x3366CC
        // becomes 0xFF3366CC.
        renderer.setClearColor(0xFF000000 | color);
    }
}
