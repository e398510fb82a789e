package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * A timing curve as in CSS cubic-bezier(): a cubic Bezier from (0, 0) to (1, 1) with the two
 * control points start and end. getInterpolation maps an x in 0..1 to the curve's y there.
 */
public class CubicBezierInterpolator {

    public final Vector2 start = new Vector2();
    public final Vector2 end = new Vector2();

    public CubicBezierInterpolator(float startX, float startY, float endX, float endY) {
        set(startX, startY, endX, endY);
    }

    /**
     * The x coordinates are clamped to 0..1 so that x grows along the curve and has one y.
     */
    public CubicBezierInterpolator set(float startX, float startY, float endX, float endY) {
        start.set(Math.max(0, Math.min(1, startX)), startY);
        end.set(Math.max(0, Math.min(1, endX)), endY);
        return this;
    }

    public float getInterpolation(float x) {
        if (x <= 0) {
            return 0;
        }
        if (x >= 1) {
            return 1;
        }
        return bezier(solveT(x), start.y, end.y);
    }

    /**
     * The curve parameter whose x is the given x: Newton steps, with bisection as the fallback
     * where the slope is too flat.
     */
    private float solveT(float x) {
        float t = x;
        for (int i = 0; i < 8; i++) {
            float error = bezier(t, start.x, end.x) - x;
            if (Math.abs(error) < 1e-6f) {
                return t;
            }
            float slope = slope(t, start.x, end.x);
            if (Math.abs(slope) < 1e-6f) {
                break;
            }
            t -= error / slope;
        }
        float low = 0;
        float high = 1;
        t = x;
        for (int i = 0; i < 32; i++) {
            float value = bezier(t, start.x, end.x);
            if (Math.abs(value - x) < 1e-6f) {
                break;
            }
            if (value < x) {
                low = t;
            } else {
                high = t;
            }
            t = (low + high) * 0.5f;
        }
        return t;
    }

    /**
     * One coordinate of the curve at t, with 0 and 1 as the fixed ends.
     */
    private static float bezier(float t, float p1, float p2) {
        float u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    private static float slope(float t, float p1, float p2) {
        float u = 1 - t;
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2);
    }
}
