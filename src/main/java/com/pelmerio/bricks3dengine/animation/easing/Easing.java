package com.pelmerio.bricks3dengine.animation.easing;

/**
 * An easing curve as an object, in Penner's form: the value at time t of a change c from b over
 * duration d.
 */
public interface Easing {

    float calculate(float t, float b, float c, float d);
}
