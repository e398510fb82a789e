/*
 * Evaluates one coordinate of a quadratic or cubic Bezier curve from t and its control values; t =
 * 0 gives p0 and t = 1 gives the last control value.
 */
package com.pelmerio.bricks3dengine.extras.shape;

public class Interpolations {

    public static float cubicBezier(float t, float p0, float p1, float p2, float p3) {
        float k = 1 - t;
        float c0 = k * k * k;
        float c1 = 3 * k * k;
        float c2 = 3 * k;
        return c0 * p0 + c1 * t * p1 + c2 * t * t * p2 + t * t * t * p3;
    }

    public static float quadraticBezier(float t, float p0, float p1, float p2) {
        float k = 1 - t;
        float c0 = k * k;
        float c1 = 2 * k;
        return c0 * p0 + c1 * t * p1 + t * t * p2;
    }

}
