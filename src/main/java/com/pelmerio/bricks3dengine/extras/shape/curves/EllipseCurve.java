/*
 * Elliptical arc around centre (x, y) with separate radii. getPoint maps t from 0 to 1 onto a
 * signed angle sweep from startAngle, then optionally rotates the point about the centre by
 * rotation radians. scale builds a new curve rather than changing this one.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.extras.shape.Curve;

public class EllipseCurve extends Curve {
    private final float x, y;
    private final float radiusX, radiusY;
    private final float rotation;
    private final float startAngle, endAngle;
    /**
     * The constructor without this flag sets it false, so by default the sweep runs with
     * increasing angle.
     */
    private final boolean clockwise;

    public EllipseCurve(float x, float y, float radiusX, float radiusY, float rotation, float startAngle, float endAngle) {
        this.x = x;
        this.y = y;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.rotation = rotation;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.clockwise = false;
    }

    public EllipseCurve(float x, float y, float radiusX, float radiusY, float rotation, float startAngle, float endAngle, boolean clockwise) {
        this.x = x;
        this.y = y;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.rotation = rotation;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.clockwise = clockwise;
    }

    @Override
    public Vector2 getPoint(float t) {
        float angle;
        float deltaAngle = this.endAngle - this.startAngle;
        // This test uses the raw difference before it is wrapped. So start 0 with end 2π does not
        // count as the same point and later becomes a full turn.
        boolean samePoint = Math.abs(deltaAngle) < 1e-05F;

        // Normalize the angle span into [0, 2*PI]
        while (deltaAngle < 0)
            deltaAngle += 6.2831855F;
        while (deltaAngle > 6.2831855F)
            deltaAngle -= 6.2831855F;

        // A span that wraps to about zero is either a single point (delta 0, so every t gives the
        // start point) or a whole ellipse (delta 2π).
        if (deltaAngle < 1e-05F) {
            if (samePoint) {
                deltaAngle = 0;
            } else {
                deltaAngle = 6.2831855F;
            }
        }

        // For clockwise, the sweep becomes negative the other way round. For example, start 0 and
        // end π/2 gives 1.5708 − 6.2832 = −4.7124, reaching π/2 the long way. A full turn needs
        // its own branch, because 2π − 2π would be 0 and collapse to the start.
        if (clockwise && !samePoint) {
            if (deltaAngle == 6.2831855F) {
                deltaAngle = -6.2831855F;
            } else {
                deltaAngle = (deltaAngle - 6.2831855F);
            }
        }

        // With t = 0.5, start 0 and delta π, the angle is π/2, giving (x, y + radiusY) before
        // rotation.
        angle = startAngle + (t * deltaAngle);
        float tx = (float) (x + radiusX * Math.cos(angle));
        float ty = (float) (y + radiusY * Math.sin(angle));

        if (rotation == 0)
            return new Vector2(tx, ty);

        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        // tx2 keeps the unrotated x, because the next line overwrites tx before the y formula
        // needs it.
        float tx2 = tx;
        tx = (tx2 - x) * cos - (ty - y) * sin + x;
        ty = (tx2 - x) * sin + (ty - y) * cos + y;
        return new Vector2(tx, ty);
    }

    /**
     * A new ellipse scaled about the origin. A negative factor mirrors it through its radius, so
     * the sweep turns the other way as a mirror should. Exact for uniform factors or no rotation.
     */
    @Override
    public EllipseCurve scale(float x, float y) {
        // Only the centre and radii are multiplied. Rotation, both angles and direction carry over
        // unchanged.
        return new EllipseCurve(this.x * x, this.y * y, radiusX * x, radiusY * y, rotation, startAngle, endAngle, clockwise);
    }
}
