/*
 * Holds a rotation as three angles in radians plus the axis order they apply in, and converts
 * rotation matrices and quaternions into it. A quaternion is first expanded to a column-major 3x3
 * inside a 4x4 array, then takes the matrix path. That path picks the middle angle from an arcsine
 * and the outer two from atan2 pairs, with a fallback near gimbal lock. The order used is stored
 * afterwards, so later calls reuse it.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;

public class Euler implements Cloneable<Euler> {

    public float x;
    public float y;
    public float z;
    /**
     * Defaults to YXZ; the constructors and the set overload without an order keep whatever order
     * is current.
     */
    public Order order = Order.YXZ;

    public Euler() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public Euler(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Euler(float x, float y, float z, Order order) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.order = order;
    }

    public Euler set(float x, float y, float z, Order order) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.order = order;
        return this;
    }

    public Euler set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Reads the upper-left 3x3 of a column-major 4x4: indices 0-2, 4-6 and 8-10 are the three
     * columns.
     */
    public Euler setFromRotationMatrix(float[] m) {
        return setFromRotationMatrix(m, order);
    }

    public Euler setFromRotationMatrix(float[] m, Order order) {
        return setFromRotationMatrix(
                m[0], m[1], m[2],
                m[4], m[5], m[6],
                m[8], m[9], m[10],
                order);
    }

    /**
     * Arguments are named m(row)(column), so m13 is row 1 of column 3.
     */
    public Euler setFromRotationMatrix(float m11, float m21, float m31, float m12, float m22, float m32,
                                       float m13, float m23, float m33, Order order) {
        switch (order) {
            case XYZ:
                // Clamping keeps rounding error just above 1 from making asin return NaN.
                y = (float) Math.asin(Mathf.clamp(m13, -1, 1));
                // Near 1 the middle angle is about plus or minus 90 degrees and the outer two
                // angles can no longer be told apart, so one is set to 0 and the other takes the
                // whole remaining rotation.
                if (Math.abs(m13) < 0.99999f) {
                    x = (float) Math.atan2(-m23, m33);
                    z = (float) Math.atan2(-m12, m11);
                } else {
                    x = (float) Math.atan2(m32, m22);
                    z = 0;
                }
                break;

            case YXZ:
                // For example, m23 = -1 gives x = asin(1) = pi/2; the locked branch then runs,
                // giving y = atan2(-m31, m11) and z = 0.
                x = (float) Math.asin(-Mathf.clamp(m23, -1, 1));
                if (Math.abs(m23) < 0.99999f) {
                    y = (float) Math.atan2(m13, m33);
                    z = (float) Math.atan2(m21, m22);
                } else {
                    y = (float) Math.atan2(-m31, m11);
                    z = 0;
                }
                break;

            case ZXY:
                x = (float) Math.asin(Mathf.clamp(m32, -1, 1));
                if (Math.abs(m32) < 0.99999f) {
                    y = (float) Math.atan2(-m31, m33);
                    z = (float) Math.atan2(-m12, m22);
                } else {
                    y = 0;
                    z = (float) Math.atan2(m21, m11);
                }
                break;

            case ZYX:
                y = (float) Math.asin(-Mathf.clamp(m31, -1, 1));
                if (Math.abs(m31) < 0.99999f) {
                    x = (float) Math.atan2(m32, m33);
                    z = (float) Math.atan2(m21, m11);
                } else {
                    x = 0;
                    z = (float) Math.atan2(-m12, m22);
                }
                break;

            case YZX:
                z = (float) Math.asin(Mathf.clamp(m21, -1, 1));
                if (Math.abs(m21) < 0.99999f) {
                    x = (float) Math.atan2(-m23, m22);
                    y = (float) Math.atan2(-m31, m11);
                } else {
                    x = 0;
                    y = (float) Math.atan2(m13, m33);
                }
                break;

            case XZY:
                z = (float) Math.asin(-Mathf.clamp(m12, -1, 1));
                if (Math.abs(m12) < 0.99999f) {
                    x = (float) Math.atan2(m32, m22);
                    y = (float) Math.atan2(m13, m11);
                } else {
                    x = (float) Math.atan2(-m23, m33);
                    y = 0;
                }
                break;
        }

        // Stored last, so the order passed in becomes the default for later conversions.
        this.order = order;
        return this;
    }

    public Euler setFromQuaternion(Quaternion q, Order order) {
        // Unit-quaternion to matrix expansion; the doubled components supply the factor of 2 in
        // each term. The identity (0,0,0,1) yields the identity matrix and angles of 0.
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;

        // Only the nine entries that setFromRotationMatrix reads are filled; the rest stay 0.
        float[] m = new float[16];

        m[0] = 1 - (yy + zz);
        m[4] = xy - wz;
        m[8] = xz + wy;

        m[1] = xy + wz;
        m[5] = 1 - (xx + zz);
        m[9] = yz - wx;

        m[2] = xz - wy;
        m[6] = yz + wx;
        m[10] = 1 - (xx + yy);

        return setFromRotationMatrix(m, order);
    }

    public Euler setFromQuaternion(Quaternion q) {
        return setFromQuaternion(q, order);
    }

    @Override
    public Euler copy(Euler euler) {
        this.x = euler.x;
        this.y = euler.y;
        this.z = euler.z;
        this.order = euler.order;
        return this;
    }

    @Override
    public Euler clone() {
        return new Euler().copy(this);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + "," + order;
    }

    /**
     * The order is not included, and fromArray leaves the current order unchanged.
     */
    public float[] toArray() {
        return new float[]{x, y, z};
    }

    public Euler fromArray(float[] array, int offset) {
        x = array[offset + 0];
        y = array[offset + 1];
        z = array[offset + 2];
        return this;
    }

    public enum Order {
        XYZ, YZX, ZXY, XZY, YXZ, ZYX
    }
}
