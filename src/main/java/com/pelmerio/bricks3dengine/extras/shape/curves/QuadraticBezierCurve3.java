package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;

/**
 * Stores the given vectors without copying them, so changing those vectors afterwards changes the
 * curve.
 */
public class QuadraticBezierCurve3 extends Curve {
    private final Vector3 start, control, end;

    public QuadraticBezierCurve3(Vector3 start, Vector3 control, Vector3 end) {
        this.start = start;
        this.control = control;
        this.end = end;
    }

    @Override
    public Vector3 getPoint(float t) {
        // x, y and z are interpolated separately with the same t.
        return new Vector3(
                Interpolations.quadraticBezier(t, start.x, control.x, end.x),
                Interpolations.quadraticBezier(t, start.y, control.y, end.y),
                Interpolations.quadraticBezier(t, start.z, control.z, end.z));
    }
}
