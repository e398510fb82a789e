/*
 * Three-dimensional cubic Bézier curve. getPoint runs Interpolations.cubicBezier once per axis
 * with one shared t over start, control1, control2 and end, so x, y and z stay in step. Unlike the
 * 2D form, it keeps the base scale.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;

public class CubicBezierCurve3 extends Curve {
    /**
     * These are the caller's vectors, stored as given. Only start and end lie on the curve.
     */
    private final Vector3 start, control1, control2, end;

    public CubicBezierCurve3(Vector3 start, Vector3 control1, Vector3 control2, Vector3 end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }

    @Override
    public Vector3 getPoint(float t) {
        return new Vector3(
                Interpolations.cubicBezier(t, start.x, control1.x, control2.x, end.x),
                Interpolations.cubicBezier(t, start.y, control1.y, control2.y, end.y),
                Interpolations.cubicBezier(t, start.z, control1.z, control2.z, end.z));
    }
}
