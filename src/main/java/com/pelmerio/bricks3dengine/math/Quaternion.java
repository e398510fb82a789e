package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A rotation (x, y, z, w), identity (0, 0, 0, 1) when created. a.multiply(b) is a * b: b is
 * applied first, then a, so multiply adds a rotation in the local frame and premultiply one in
 * the parent's frame.
 */
public class Quaternion implements Cloneable<Quaternion> {

    /**
     * Shared constant: read it, never change it.
     */
    public static final Quaternion identity = new Quaternion();

    public float x;
    public float y;
    public float z;
    public float w = 1;

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quaternion identity() {
        return set(0, 0, 0, 1);
    }

    /**
     * axis must be unit length.
     */
    public Quaternion setFromAxisAngle(Vector3 axis, float angle) {
        return setFromAxisAngle(axis.x, axis.y, axis.z, angle);
    }

    public Quaternion setFromAxisAngle(float axisX, float axisY, float axisZ, float angle) {
        float half = angle / 2;
        float s = (float) Math.sin(half);
        return set(axisX * s, axisY * s, axisZ * s, (float) Math.cos(half));
    }

    /**
     * Angles in radians, composed in the default Euler order (YXZ).
     */
    public Quaternion setFromEulerAngles(float x, float y, float z) {
        return setFromEuler(new Euler(x, y, z));
    }

    public Quaternion setFromEulerAngles(Vector3 angles) {
        return setFromEulerAngles(angles.x, angles.y, angles.z);
    }

    Quaternion setFromEuler(Euler euler) {
        double c1 = Math.cos(euler.x / 2), c2 = Math.cos(euler.y / 2), c3 = Math.cos(euler.z / 2);
        double s1 = Math.sin(euler.x / 2), s2 = Math.sin(euler.y / 2), s3 = Math.sin(euler.z / 2);
        double qx, qy, qz, qw;
        switch (euler.order) {
            case XYZ:
                qx = s1 * c2 * c3 + c1 * s2 * s3;
                qy = c1 * s2 * c3 - s1 * c2 * s3;
                qz = c1 * c2 * s3 + s1 * s2 * c3;
                qw = c1 * c2 * c3 - s1 * s2 * s3;
                break;
            case ZXY:
                qx = s1 * c2 * c3 - c1 * s2 * s3;
                qy = c1 * s2 * c3 + s1 * c2 * s3;
                qz = c1 * c2 * s3 + s1 * s2 * c3;
                qw = c1 * c2 * c3 - s1 * s2 * s3;
                break;
            case ZYX:
                qx = s1 * c2 * c3 - c1 * s2 * s3;
                qy = c1 * s2 * c3 + s1 * c2 * s3;
                qz = c1 * c2 * s3 - s1 * s2 * c3;
                qw = c1 * c2 * c3 + s1 * s2 * s3;
                break;
            case YZX:
                qx = s1 * c2 * c3 + c1 * s2 * s3;
                qy = c1 * s2 * c3 + s1 * c2 * s3;
                qz = c1 * c2 * s3 - s1 * s2 * c3;
                qw = c1 * c2 * c3 - s1 * s2 * s3;
                break;
            case XZY:
                qx = s1 * c2 * c3 - c1 * s2 * s3;
                qy = c1 * s2 * c3 - s1 * c2 * s3;
                qz = c1 * c2 * s3 + s1 * s2 * c3;
                qw = c1 * c2 * c3 + s1 * s2 * s3;
                break;
            case YXZ:
            default:
                qx = s1 * c2 * c3 + c1 * s2 * s3;
                qy = c1 * s2 * c3 - s1 * c2 * s3;
                qz = c1 * c2 * s3 - s1 * s2 * c3;
                qw = c1 * c2 * c3 + s1 * s2 * s3;
                break;
        }
        return set((float) qx, (float) qy, (float) qz, (float) qw);
    }

    /**
     * The Euler angles (x, y, z) in the default order (YXZ); setFromEulerAngles turns them back.
     */
    public Vector3 toEulerAngles() {
        Euler euler = new Euler().setFromQuaternion(this);
        return new Vector3(euler.x, euler.y, euler.z);
    }

    /**
     * One of the Euler angles of toEulerAngles: 0 for x, 1 for y, 2 for z.
     */
    public float getEulerAngleAt(int index) {
        return toEulerAngles().getValueAt(index);
    }

    /**
     * The upper 3x3 of the column-major m must be a pure rotation.
     */
    Quaternion setFromRotationMatrix(float[] m) {
        float m11 = m[0], m12 = m[4], m13 = m[8];
        float m21 = m[1], m22 = m[5], m23 = m[9];
        float m31 = m[2], m32 = m[6], m33 = m[10];
        float trace = m11 + m22 + m33;
        float s;
        if (trace > 0) {
            s = 0.5f / (float) Math.sqrt(trace + 1.0f);
            return set((m32 - m23) * s, (m13 - m31) * s, (m21 - m12) * s, 0.25f / s);
        } else if (m11 > m22 && m11 > m33) {
            s = 2.0f * (float) Math.sqrt(1.0f + m11 - m22 - m33);
            return set(0.25f * s, (m12 + m21) / s, (m13 + m31) / s, (m32 - m23) / s);
        } else if (m22 > m33) {
            s = 2.0f * (float) Math.sqrt(1.0f + m22 - m11 - m33);
            return set((m12 + m21) / s, 0.25f * s, (m23 + m32) / s, (m13 - m31) / s);
        } else {
            s = 2.0f * (float) Math.sqrt(1.0f + m33 - m11 - m22);
            return set((m13 + m31) / s, (m23 + m32) / s, 0.25f * s, (m21 - m12) / s);
        }
    }

    /**
     * The rotation that turns +Z (forward) to direction, with +Y turned as close to world up as
     * it can be.
     */
    public Quaternion lookAt(Vector3 direction) {
        return lookAt(direction, Vector3.up);
    }

    /**
     * The rotation that turns +Z (forward) to direction, with +Y turned as close to up as it can
     * be. When direction and up are parallel, the up side is picked off the direction's axis.
     */
    public Quaternion lookAt(Vector3 direction, Vector3 up) {
        Vector3 zAxis = direction.clone().normalize();
        if (zAxis.isZero()) {
            return identity();
        }
        Vector3 xAxis = new Vector3().crossVectors(up, zAxis);
        if (xAxis.lengthSq() < 1e-12f) {
            // Any up that is not parallel will do; the one along the smallest component of z.
            Vector3 other = Math.abs(zAxis.x) < 0.9f ? Vector3.right : Vector3.forward;
            xAxis.crossVectors(other, zAxis);
        }
        xAxis.normalize();
        Vector3 yAxis = new Vector3().crossVectors(zAxis, xAxis);
        float[] m = Matrix4.getInstance();
        Matrix4.makeBasis(m, xAxis, yAxis, zAxis);
        return setFromRotationMatrix(m);
    }

    /**
     * The shortest rotation from one unit vector to the other.
     */
    public Quaternion setFromUnitVectors(Vector3 from, Vector3 to) {
        float r = from.dot(to) + 1;
        if (r < 1e-6f) {
            // Opposite vectors: half a turn about any axis perpendicular to from.
            if (Math.abs(from.x) > Math.abs(from.z)) {
                set(-from.y, from.x, 0, 0);
            } else {
                set(0, -from.z, from.y, 0);
            }
        } else {
            set(from.y * to.z - from.z * to.y,
                    from.z * to.x - from.x * to.z,
                    from.x * to.y - from.y * to.x,
                    r);
        }
        return normalize();
    }

    /**
     * The angle in radians this rotation turns about axis (unit length), from -PI to PI: the
     * twist about that axis, ignoring any rotation about other axes.
     */
    public float getAngle(Vector3 axis) {
        float projection = x * axis.x + y * axis.y + z * axis.z;
        return Mathf.normalizeAngle(2 * (float) Math.atan2(projection, w));
    }

    /**
     * this = this * q.
     */
    public Quaternion multiply(Quaternion q) {
        return multiplyQuaternions(this, q, this);
    }

    /**
     * out = this * q.
     */
    public Quaternion multiply(Quaternion q, Quaternion out) {
        return multiplyQuaternions(this, q, out);
    }

    /**
     * this = q * this.
     */
    public Quaternion premultiply(Quaternion q) {
        return multiplyQuaternions(q, this, this);
    }

    private static Quaternion multiplyQuaternions(Quaternion a, Quaternion b, Quaternion out) {
        float ax = a.x, ay = a.y, az = a.z, aw = a.w;
        float bx = b.x, by = b.y, bz = b.z, bw = b.w;
        return out.set(ax * bw + aw * bx + ay * bz - az * by,
                ay * bw + aw * by + az * bx - ax * bz,
                az * bw + aw * bz + ax * by - ay * bx,
                aw * bw - ax * bx - ay * by - az * bz);
    }

    /**
     * out = v rotated by this; v is left unchanged unless it is out.
     */
    public Vector3 multiplyVectors(Vector3 v, Vector3 out) {
        return out.copy(v).applyQuaternion(this);
    }

    /**
     * Sets this to a rotation of angle about X alone (the rotateX/Y/Z callers give absolute
     * angles each frame, e.g. an animated bone's "current angle - recoil", and do not accumulate).
     */
    public Quaternion rotateX(float angle) {
        return setFromAxisAngle(1, 0, 0, angle);
    }

    public Quaternion rotateY(float angle) {
        return setFromAxisAngle(0, 1, 0, angle);
    }

    public Quaternion rotateZ(float angle) {
        return setFromAxisAngle(0, 0, 1, angle);
    }

    /**
     * The reverse rotation; for a quaternion that is not unit length, the true inverse.
     */
    public Quaternion inverse() {
        float lengthSq = x * x + y * y + z * z + w * w;
        float scale = lengthSq > 0 ? 1f / lengthSq : 0;
        return set(-x * scale, -y * scale, -z * scale, w * scale);
    }

    public Quaternion normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (length == 0) {
            return identity();
        }
        float inv = 1f / length;
        return set(x * inv, y * inv, z * inv, w * inv);
    }

    /**
     * Spherical interpolation from this (t = 0) to q (t = 1) along the shorter arc.
     */
    public Quaternion slerp(Quaternion q, float t) {
        if (t == 0) return this;
        if (t == 1) return copy(q);

        float bx = q.x, by = q.y, bz = q.z, bw = q.w;
        float cosHalfTheta = x * bx + y * by + z * bz + w * bw;
        if (cosHalfTheta < 0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            cosHalfTheta = -cosHalfTheta;
        }
        if (cosHalfTheta >= 1.0f) {
            return this;
        }

        float sqrSinHalfTheta = 1.0f - cosHalfTheta * cosHalfTheta;
        if (sqrSinHalfTheta <= 1e-6f) {
            // Nearly the same rotation: a normalized linear blend is accurate enough.
            float s = 1 - t;
            return set(s * x + t * bx, s * y + t * by, s * z + t * bz, s * w + t * bw).normalize();
        }

        float sinHalfTheta = (float) Math.sqrt(sqrSinHalfTheta);
        float halfTheta = (float) Math.atan2(sinHalfTheta, cosHalfTheta);
        float ratioA = (float) Math.sin((1 - t) * halfTheta) / sinHalfTheta;
        float ratioB = (float) Math.sin(t * halfTheta) / sinHalfTheta;
        return set(x * ratioA + bx * ratioB, y * ratioA + by * ratioB, z * ratioA + bz * ratioB,
                w * ratioA + bw * ratioB);
    }

    /**
     * Advances the rotation by angularVelocity (radians per second, world frame) over dt, each
     * component scaled by angularFactor. The result needs normalize().
     */
    public Quaternion integrate(Vector3 angularVelocity, float dt, Vector3 angularFactor) {
        float ax = angularVelocity.x * angularFactor.x;
        float ay = angularVelocity.y * angularFactor.y;
        float az = angularVelocity.z * angularFactor.z;
        return integrate(ax, ay, az, dt);
    }

    /**
     * Advances the rotation by angularVelocity (radians per second, world frame) over dt. The
     * result needs normalize().
     */
    public Quaternion integrate(float dt, Vector3 angularVelocity) {
        return integrate(angularVelocity.x, angularVelocity.y, angularVelocity.z, dt);
    }

    private Quaternion integrate(float ax, float ay, float az, float dt) {
        // dq/dt = 0.5 * (omega, 0) * q
        float bx = x, by = y, bz = z, bw = w;
        float halfDt = dt * 0.5f;
        x += halfDt * (ax * bw + ay * bz - az * by);
        y += halfDt * (ay * bw + az * bx - ax * bz);
        z += halfDt * (az * bw + ax * by - ay * bx);
        w += halfDt * (-ax * bx - ay * by - az * bz);
        return this;
    }

    /**
     * Reads four floats starting offset floats into the item at index, for buffers whose items
     * pack several values (an instance transform: position, quaternion, scale).
     */
    public Quaternion fromArrayBuffer(FloatArrayBuffer buffer, int index, int offset) {
        float[] array = buffer.array();
        int i = index * buffer.getItemSize() + offset;
        return set(array[i], array[i + 1], array[i + 2], array[i + 3]);
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        // Through the float's shortest decimal form, so 0.1f is written as 0.1.
        array.put(Double.parseDouble(Float.toString(x)));
        array.put(Double.parseDouble(Float.toString(y)));
        array.put(Double.parseDouble(Float.toString(z)));
        array.put(Double.parseDouble(Float.toString(w)));
        return array;
    }

    public Quaternion fromJSONArray(JSONArray array) throws JSONException {
        return set((float) array.getDouble(0), (float) array.getDouble(1), (float) array.getDouble(2),
                (float) array.getDouble(3));
    }

    @Override
    public Quaternion copy(Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    @Override
    public Quaternion clone() {
        return new Quaternion().copy(this);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + "," + w;
    }
}
