package com.pelmerio.bricks3dengine.core;

/**
 * Drawing rectangle of a surface, in pixels.
 */
public class Viewport {

    public int x;
    public int y;
    public short width;
    public short height;

    public Viewport() {
    }

    public Viewport(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Viewport set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = (short) width;
        this.height = (short) height;
        return this;
    }

    /**
     * Width divided by height; 1 while the height is still 0.
     */
    public float aspect() {
        return height == 0 ? 1f : (float) width / height;
    }
}
