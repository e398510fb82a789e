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

    /**
     * The 3D form of QuadraticBezierCurve.getSmoothControlPoint, in the plane across axis: the
     * control point keeps the start's height (along up, made square to axis) and takes the end's
     * place across, so the curve leaves start level and meets end upright.
     */
    public static Vector3 getSmoothControlPoint(float startX, float startY, float startZ, float endX, float endY, float endZ,
                                                Vector3 axis) {
        Vector3 vertical = Vector3.up.clone().addScaledVector(-Vector3.up.dot(axis), axis).normalize();
        Vector3 delta = new Vector3(endX - startX, endY - startY, endZ - startZ);
        delta.addScaledVector(-delta.dot(vertical), vertical);
        return delta.add(new Vector3(startX, startY, startZ));
    }
}
