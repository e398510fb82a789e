package com.pelmerio.bricks3dengine.math;

/**
 * 2D affine transforms stored as float[6] {a, b, c, d, tx, ty}, the matrix
 * <pre>
 * | a  c  tx |
 * | b  d  ty |
 * </pre>
 * so a point (x, y) maps to (a*x + c*y + tx, b*x + d*y + ty).
 */
public final class XForm {

    private XForm() {
    }

    /**
     * A new identity transform.
     */
    public static float[] getInstance() {
        return new float[]{1, 0, 0, 1, 0, 0};
    }

    /**
     * xform = translate(x, y) * rotate(rotation) * scale(scaleX, scaleY); rotation in radians,
     * counter-clockwise.
     */
    public static float[] makeTransform(float[] xform, float x, float y, float scaleX, float scaleY, float rotation) {
        float c = (float) Math.cos(rotation);
        float s = (float) Math.sin(rotation);
        xform[0] = c * scaleX;
        xform[1] = s * scaleX;
        xform[2] = -s * scaleY;
        xform[3] = c * scaleY;
        xform[4] = x;
        xform[5] = y;
        return xform;
    }

    /**
     * out = a * b: b is applied first, then a (a parent's transform times a child's). out may be
     * a or b.
     */
    public static float[] multiply(float[] out, float[] a, float[] b) {
        float a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3], a4 = a[4], a5 = a[5];
        float b0 = b[0], b1 = b[1], b2 = b[2], b3 = b[3], b4 = b[4], b5 = b[5];
        out[0] = a0 * b0 + a2 * b1;
        out[1] = a1 * b0 + a3 * b1;
        out[2] = a0 * b2 + a2 * b3;
        out[3] = a1 * b2 + a3 * b3;
        out[4] = a0 * b4 + a2 * b5 + a4;
        out[5] = a1 * b4 + a3 * b5 + a5;
        return out;
    }

    static Vector2 apply(float[] xform, Vector2 point) {
        float x = point.x, y = point.y;
        return point.set(xform[0] * x + xform[2] * y + xform[4], xform[1] * x + xform[3] * y + xform[5]);
    }
}
