package com.pelmerio.bricks3dengine.scene;

/**
 * Linear fog: nothing at start distance from the camera, full colour (0xRRGGBB) at end.
 */
public class Fog {
    private int color;
    private float start;
    private float end;

    public Fog(int color, float start, float end) {
        this.color = color;
        this.start = start;
        this.end = end;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getStart() {
        return start;
    }

    public void setStart(float start) {
        this.start = start;
    }

    public float getEnd() {
        return end;
    }

    public void setEnd(float end) {
        this.end = end;
    }
}
