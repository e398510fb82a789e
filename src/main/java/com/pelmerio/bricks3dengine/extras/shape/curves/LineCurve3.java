/*
 * Three-dimensional straight segment from v1 to v2. It uses linear interpolation and treats the
 * parameter as arc length. It keeps the base scale.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.extras.shape.Curve;

public class LineCurve3 extends Curve {
    private final Vector3 v1, v2;

    public LineCurve3(Vector3 v1, Vector3 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public Vector3 getPoint(float t) {
        // Returns v2 itself at t = 1, so the endpoint carries no rounding error.
        if (t == 1)
            return v2.clone();
        Vector3 vector = v2.clone().sub(v1);
        vector.multiplyScalar(t).add(v1);
        return vector;
    }

    @Override
    public Vector3 getPointAt(float u) {
        return getPoint(u);
    }
}
