/*
 * Wraps the enum's quadEaseOut curve as an Easing object; calculate only delegates to it.
 */
package com.pelmerio.bricks3dengine.animation.easing;

public class QuadEaseOut implements Easing {

    @Override
    public float calculate(float t, float b, float c, float d) {
        return com.pelmerio.bricks3dengine.animation.Easing.quadEaseOut.calculate(t, b, c, d);
    }
}
