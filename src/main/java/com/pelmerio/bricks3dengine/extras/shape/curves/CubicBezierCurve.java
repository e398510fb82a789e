/*
 * Two-dimensional cubic Bézier curve. getPoint evaluates x and y separately through
 * Interpolations.cubicBezier with the same t on the four stored points. scale passes those points
 * to scalePoints, then to the base scale, and returns this rather than a new curve.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;

public class CubicBezierCurve extends Curve {
    /**
     * The constructor keeps the caller's vector objects themselves. The curve passes through start
     * at t = 0 and end at t = 1, while the two controls only pull it.
     */
    private final Vector2 start, control1, control2, end;

    public CubicBezierCurve(Vector2 start, Vector2 control1, Vector2 control2, Vector2 end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }

    @Override
    public Vector2 getPoint(float t) {
        return new Vector2(
                Interpolations.cubicBezier(t, start.x, control1.x, control2.x, end.x),
                Interpolations.cubicBezier(t, start.y, control1.y, control2.y, end.y));
    }

    @Override
    public CubicBezierCurve scale(float x, float y) {
        scalePoints(x, y, start, control1, control2, end);
        super.scale(x, y);
        return this;
    }
}
