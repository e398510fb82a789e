package com.pelmerio.bricks3dengine.math;

import java.util.Random;

/**
 * Float helpers. Angles are in radians unless the name says degrees.
 */
public final class Mathf {

    /**
     * Tolerance used by isAlmostEquals and isAlmostZero when none is given.
     */
    public static final float EPSILON = 1e-5f;

    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    private static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    private static final Random random = new Random();

    private Mathf() {
    }

    public static float toRadians(float degrees) {
        return degrees * DEG_TO_RAD;
    }

    public static float toDegrees(float radians) {
        return radians * RAD_TO_DEG;
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp01(float value) {
        return clamp(value, 0f, 1f);
    }

    /**
     * Not clamped: t outside [0, 1] extrapolates.
     */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Where value lies between a and b, as a fraction; not clamped, so values outside the range
     * give results below 0 or above 1. a == b gives 0.
     */
    public static float inverseLerp(float a, float b, float value) {
        if (a == b) {
            return 0f;
        }
        return (value - a) / (b - a);
    }

    public static boolean isAlmostEquals(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    public static boolean isAlmostEquals(float a, float b, float epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    public static boolean isAlmostZero(float value) {
        return Math.abs(value) <= EPSILON;
    }

    public static boolean isAlmostZero(float value, float epsilon) {
        return Math.abs(value) <= epsilon;
    }

    /**
     * -1, 0 or 1.
     */
    public static float sign(float value) {
        return value > 0 ? 1f : (value < 0 ? -1f : 0f);
    }

    public static int max(int... values) {
        int max = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] > max) max = values[i];
        }
        return max;
    }

    public static float max(float... values) {
        float max = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] > max) max = values[i];
        }
        return max;
    }

    public static int min(int... values) {
        int min = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < min) min = values[i];
        }
        return min;
    }

    public static float min(float... values) {
        float min = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < min) min = values[i];
        }
        return min;
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    /**
     * Halves round up, as Math.round does.
     */
    public static int round(float value) {
        return Math.round(value);
    }

    /**
     * Rounds to the nearest multiple of step: roundTo(100, 90) is 90, roundTo(135, 90) is 180.
     */
    public static int roundTo(int value, int step) {
        return Math.round(value / (float) step) * step;
    }

    /**
     * Rounds to the nearest multiple of step: roundTo(37f, 16f) is 32.
     */
    public static float roundTo(float value, float step) {
        return Math.round(value / step) * step;
    }

    /**
     * Rounds to a number of decimal places: roundTo(1.2345f, 2) is 1.23.
     */
    public static float roundTo(float value, int decimals) {
        double factor = Math.pow(10, decimals);
        return (float) (Math.round(value * factor) / factor);
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Brings the angle into [-PI, PI).
     */
    public static float normalizeAngle(float angle) {
        angle = (angle + (float) Math.PI) % TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        return angle - (float) Math.PI;
    }
}
