/*
 * Holds the span, chord, local position, enabled flag and a caller-owned tag for one wing, and
 * derives its area.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;

public class Wing {
    public final Vector3 localPosition = new Vector3();
    private float span;
    private float chord;
    protected boolean enabled = true;
    private Object tag;

    public float getSpan() {
        return this.span;
    }

    public void setSpan(float value) {
        this.span = value;
    }

    public float getChord() {
        return this.chord;
    }

    public void setChord(float value) {
        this.chord = value;
    }

    /**
     * Area is span times chord, so 4 × 0.5 gives 2. An overflowing or NaN product is reported as
     * 0.
     */
    public float getArea() {
        float area = this.span * this.chord;

        if (Float.isInfinite(area) || Float.isNaN(area)) {
            area = 0;
        }
        return area;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
