/*
 * Straight segment from v1 to v2. It interpolates linearly and treats the parameter as arc length,
 * since along a line both grow at the same rate. scale passes both endpoints to scalePoints and
 * the base scale, then returns this.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.extras.shape.Curve;

public class LineCurve extends Curve {
    private final Vector2 v1, v2;

    public LineCurve(Vector2 v1, Vector2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public Vector2 getPoint(float t) {
        // At t = 1 this returns v2 directly, so the end is exact and free of rounding from v1 +
        // (v2 − v1)·1.
        if (t == 1)
            return v2.clone();
        Vector2 vector = v2.clone().sub(v1);
        vector.multiplyScalar(t).add(v1);
        return vector;
    }

    @Override
    public Vector2 getPointAt(float u) {
        return getPoint(u);
    }

    @Override
    public LineCurve scale(float x, float y) {
        scalePoints(x, y, v1, v2);
        super.scale(x, y);
        return this;
    }
}
