package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;

/**
 * Stores the given vectors without copying them, so changing those vectors afterwards changes the
 * curve.
 */
public class QuadraticBezierCurve extends Curve {
    private final Vector2 start, control, end;

    public QuadraticBezierCurve(Vector2 start, Vector2 control, Vector2 end) {
        this.start = start;
        this.control = control;
        this.end = end;
    }

    @Override
    public Vector2 getPoint(float t) {
        // x and y are interpolated separately with the same t.
        return new Vector2(
                Interpolations.quadraticBezier(t, start.x, control.x, end.x),
                Interpolations.quadraticBezier(t, start.y, control.y, end.y));
    }

    @Override
    public QuadraticBezierCurve scale(float x, float y) {
        scalePoints(x, y, start, control, end);
        super.scale(x, y);
        return this;
    }

    /**
     * The control point that makes the curve leave start along x and reach end along y, so it joins
     * smoothly a horizontal line before it and a vertical line after it.
     */
    public static Vector2 getSmoothControlPoint(float startX, float startY, float endX, float endY) {
        return new Vector2(endX, startY);
    }
}
