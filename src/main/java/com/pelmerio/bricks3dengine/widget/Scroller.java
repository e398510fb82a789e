package com.pelmerio.bricks3dengine.widget;

import android.os.SystemClock;

/**
 * Turns finger moves along one axis into a scroll offset and a velocity. The offset grows as the
 * finger moves toward the start of the axis (up or left), as a list's scroll position does, and
 * stays within [minOffset, maxOffset]. The velocity is the offset change per unit milliseconds
 * (1000 gives per second), as in VelocityTracker.computeCurrentVelocity, limited to
 * +-maxVelocity; it only counts the change the bounds allowed.
 */
public class Scroller {
    private final char axis;

    private float offset = 0;
    private float minOffset = 0;
    private float maxOffset = Float.MAX_VALUE;
    private int unit = 1000;
    private float maxVelocity = Float.MAX_VALUE;

    private float velocity = 0;
    private float lastPosition;
    private long lastTime;

    /**
     * axis is 'X' or 'Y' (either case).
     */
    public Scroller(char axis) {
        this.axis = Character.toUpperCase(axis);
    }

    private float position(float x, float y) {
        return axis == 'X' ? x : y;
    }

    public void beginMove(float x, float y) {
        lastPosition = position(x, y);
        lastTime = SystemClock.uptimeMillis();
        velocity = 0;
    }

    public void move(float x, float y) {
        float position = position(x, y);
        long time = SystemClock.uptimeMillis();
        float oldOffset = offset;
        setOffset(offset - (position - lastPosition));
        // Moves that arrive together keep the last velocity rather than dividing by zero.
        if (time > lastTime) {
            float v = (offset - oldOffset) / (time - lastTime) * unit;
            velocity = Math.max(-maxVelocity, Math.min(maxVelocity, v));
        }
        lastPosition = position;
        lastTime = time;
    }

    public float getVelocity() {
        return velocity;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = Math.max(minOffset, Math.min(maxOffset, offset));
    }

    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
        setOffset(offset);
    }

    public void setMaxOffset(float maxOffset) {
        this.maxOffset = maxOffset;
        setOffset(offset);
    }

    /**
     * Milliseconds the velocity is given per, e.g. 10 for pixels per 10 ms.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setMaxVelocity(float maxVelocity) {
        this.maxVelocity = maxVelocity;
    }
}
