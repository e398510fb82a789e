package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A vehicle wing described by its span and chord, positioned locally on the vehicle.
 */
public class VehicleWing {
    public final Vector3 localPosition = new Vector3();
    protected boolean enabled = true;
    /**
     * Both default to zero, so the area stays zero until span and chord are both set.
     */
    private float span, chord;
    private Object tag;

    /**
     * Gets the wingspan.
     *
     * @return The wingspan.
     */
    public float getSpan() {
        return this.span;
    }

    /**
     * Sets the wingspan, the length of the wing from tip to tip.
     *
     * @param span The wingspan.
     */
    public void setSpan(float span) {
        this.span = span;
    }

    /**
     * Gets the wing chord.
     *
     * @return The wing chord.
     */
    public float getChord() {
        return this.chord;
    }

    /**
     * Sets the wing chord, the width of the wing from the front to the back.
     *
     * @param chord The wing chord.
     */
    public void setChord(float chord) {
        this.chord = chord;
    }

    /**
     * Gets the wing area. The area is a function of the wingspan multiplied by the chord length.
     *
     * @return The wing area.
     */
    public float getArea() {
        float area = this.span * this.chord;

        // The product of two floats can overflow to infinity, and it becomes NaN if either side is
        // NaN or if zero meets infinity; such results read as zero so they never reach later
        // arithmetic. Negative or zero sizes pass through unchanged.
        if (Float.isInfinite(area) || Float.isNaN(area)) {
            area = 0;
        }

        return area;
    }

    /**
     * Checks if the wing is enabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets whether the wing should be enabled.
     *
     * @param value True to enable, false to disable.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Gets the tag.
     *
     * @return The tag.
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * Sets the tag.
     *
     * @param tag The tag.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }
}
