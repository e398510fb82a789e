package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A 3D vector. Methods change this vector and return it, unless they take an output vector, which
 * then receives the result (it may be this or an argument).
 */
public class Vector3 extends Vector implements Cloneable<Vector3> {

    /**
     * Shared constants: read them, clone them, never change them. The engine is right-handed with
     * +Y up and +Z forward, so +X is the left of an object and Vector3.right is +X as seen by a
     * viewer facing the object.
     */
    public static final Vector3 zero = new Vector3(0, 0, 0);
    public static final Vector3 one = new Vector3(1, 1, 1);
    public static final Vector3 up = new Vector3(0, 1, 0);
    public static final Vector3 down = new Vector3(0, -1, 0);
    public static final Vector3 right = new Vector3(1, 0, 0);
    public static final Vector3 left = new Vector3(-1, 0, 0);
    public static final Vector3 forward = new Vector3(0, 0, 1);
    public static final Vector3 back = new Vector3(0, 0, -1);

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    /**
     * All three components set to value.
     */
    public Vector3(float value) {
        this.x = value;
        this.y = value;
        this.z = value;
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(float value) {
        return set(value, value, value);
    }

    /**
     * axis is 'x', 'y' or 'z'.
     */
    public Vector3 set(char axis, float value) {
        switch (axis) {
            case 'x':
                x = value;
                break;
            case 'y':
                y = value;
                break;
            case 'z':
                z = value;
                break;
            default:
                throw new IllegalArgumentException("axis " + axis);
        }
        return this;
    }

    public float get(char axis) {
        switch (axis) {
            case 'x':
                return x;
            case 'y':
                return y;
            case 'z':
                return z;
            default:
                throw new IllegalArgumentException("axis " + axis);
        }
    }

    /**
     * index 0, 1 or 2 for x, y or z.
     */
    public float getValueAt(int index) {
        switch (index) {
            case 0:
                return x;
            case 1:
                return y;
            case 2:
                return z;
            default:
                throw new IndexOutOfBoundsException("index " + index);
        }
    }

    public Vector3 setValueAt(int index, float value) {
        switch (index) {
            case 0:
                x = value;
                break;
            case 1:
                y = value;
                break;
            case 2:
                z = value;
                break;
            default:
                throw new IndexOutOfBoundsException("index " + index);
        }
        return this;
    }

    public Vector3 setZero() {
        return set(0, 0, 0);
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    public boolean isAlmostZero() {
        return Mathf.isAlmostZero(x) && Mathf.isAlmostZero(y) && Mathf.isAlmostZero(z);
    }

    public Vector3 add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    /**
     * Adds value to each component.
     */
    public Vector3 add(float value) {
        x += value;
        y += value;
        z += value;
        return this;
    }

    /**
     * Adds value to each component (same as add(float)).
     */
    public Vector3 addScalar(float value) {
        return add(value);
    }

    /**
     * Subtracts value from each component.
     */
    public Vector3 subScalar(float value) {
        return add(-value);
    }

    /**
     * out = this + v.
     */
    public Vector3 add(Vector3 v, Vector3 out) {
        return out.set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 addVectors(Vector3 a, Vector3 b) {
        return set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    /**
     * this += v * scale.
     */
    public Vector3 addScaledVector(float scale, Vector3 v) {
        x += v.x * scale;
        y += v.y * scale;
        z += v.z * scale;
        return this;
    }

    /**
     * this += v * scale (same as addScaledVector).
     */
    public Vector3 multiplyAdd(float scale, Vector3 v) {
        return addScaledVector(scale, v);
    }

    public Vector3 sub(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    /**
     * out = this - v.
     */
    public Vector3 sub(Vector3 v, Vector3 out) {
        return out.set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 subVectors(Vector3 a, Vector3 b) {
        return set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public Vector3 multiply(float scale) {
        return multiplyScalar(scale);
    }

    /**
     * Component-wise product.
     */
    public Vector3 multiply(Vector3 v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;
        return this;
    }

    /**
     * out = this * scale.
     */
    public Vector3 multiply(float scale, Vector3 out) {
        return out.set(x * scale, y * scale, z * scale);
    }

    public Vector3 multiplyScalar(float scale) {
        x *= scale;
        y *= scale;
        z *= scale;
        return this;
    }

    /**
     * out = this * scale.
     */
    public Vector3 multiplyScalar(float scale, Vector3 out) {
        return multiply(scale, out);
    }

    public Vector3 divide(float value) {
        return divideScalar(value);
    }

    /**
     * Component-wise quotient.
     */
    public Vector3 divide(Vector3 v) {
        x /= v.x;
        y /= v.y;
        z /= v.z;
        return this;
    }

    public Vector3 divideScalar(float value) {
        return multiplyScalar(1f / value);
    }

    public Vector3 negate() {
        x = -x;
        y = -y;
        z = -z;
        return this;
    }

    /**
     * out = -this.
     */
    public Vector3 negate(Vector3 out) {
        return out.set(-x, -y, -z);
    }

    public Vector3 abs() {
        x = Math.abs(x);
        y = Math.abs(y);
        z = Math.abs(z);
        return this;
    }

    public Vector3 floor() {
        x = (float) Math.floor(x);
        y = (float) Math.floor(y);
        z = (float) Math.floor(z);
        return this;
    }

    /**
     * Rounds each component to the nearest whole number.
     */
    public Vector3 round() {
        x = Math.round(x);
        y = Math.round(y);
        z = Math.round(z);
        return this;
    }

    /**
     * Rounds each component to a number of decimal places.
     */
    public Vector3 round(int decimals) {
        x = Mathf.roundTo(x, decimals);
        y = Mathf.roundTo(y, decimals);
        z = Mathf.roundTo(z, decimals);
        return this;
    }

    /**
     * Rounds each component to the nearest multiple of step.
     */
    public Vector3 roundTo(float step) {
        x = Mathf.roundTo(x, step);
        y = Mathf.roundTo(y, step);
        z = Mathf.roundTo(z, step);
        return this;
    }

    /**
     * Each component is clamped between the matching components of min and max.
     */
    public Vector3 clamp(Vector3 min, Vector3 max) {
        x = Mathf.clamp(x, min.x, max.x);
        y = Mathf.clamp(y, min.y, max.y);
        z = Mathf.clamp(z, min.z, max.z);
        return this;
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * this = this x v.
     */
    public Vector3 cross(Vector3 v) {
        return crossVectors(this, v);
    }

    /**
     * out = this x v.
     */
    public Vector3 cross(Vector3 v, Vector3 out) {
        return out.crossVectors(this, v);
    }

    public Vector3 crossVectors(Vector3 a, Vector3 b) {
        float ax = a.x, ay = a.y, az = a.z;
        float bx = b.x, by = b.y, bz = b.z;
        return set(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }

    public float lengthSq() {
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * A zero vector stays zero.
     */
    public Vector3 normalize() {
        float length = length();
        return length > 0 ? multiplyScalar(1f / length) : this;
    }

    /**
     * Keeps the direction; a zero vector stays zero.
     */
    public Vector3 setLength(float length) {
        return normalize().multiplyScalar(length);
    }

    public float distanceTo(Vector3 v) {
        return (float) Math.sqrt(distanceToSq(v));
    }

    public float distanceToSq(Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceToSquared(Vector3 v) {
        return distanceToSq(v);
    }

    /**
     * The angle between the two directions, from 0 to PI; PI/2 when either is zero.
     */
    public float angleTo(Vector3 v) {
        float denominator = (float) Math.sqrt(lengthSq() * v.lengthSq());
        if (denominator == 0) {
            return (float) (Math.PI / 2);
        }
        return (float) Math.acos(Mathf.clamp(dot(v) / denominator, -1, 1));
    }

    /**
     * this = this + (v - this) * t.
     */
    public Vector3 lerp(Vector3 v, float t) {
        x += (v.x - x) * t;
        y += (v.y - y) * t;
        z += (v.z - z) * t;
        return this;
    }

    /**
     * out = this + (v - this) * t.
     */
    public Vector3 lerp(Vector3 v, float t, Vector3 out) {
        return out.set(x + (v.x - x) * t, y + (v.y - y) * t, z + (v.z - z) * t);
    }

    /**
     * Reflects this off the plane whose normal (unit length) is given.
     */
    public Vector3 reflect(Vector3 normal) {
        float d = 2 * dot(normal);
        x -= normal.x * d;
        y -= normal.y * d;
        z -= normal.z * d;
        return this;
    }

    public Vector3 applyQuaternion(Quaternion q) {
        float qx = q.x, qy = q.y, qz = q.z, qw = q.w;
        // t = 2 * cross(q.xyz, v); v' = v + w * t + cross(q.xyz, t)
        float tx = 2 * (qy * z - qz * y);
        float ty = 2 * (qz * x - qx * z);
        float tz = 2 * (qx * y - qy * x);
        float nx = x + qw * tx + qy * tz - qz * ty;
        float ny = y + qw * ty + qz * tx - qx * tz;
        float nz = z + qw * tz + qx * ty - qy * tx;
        return set(nx, ny, nz);
    }

    public Vector3 applyEuler(Euler euler) {
        return applyQuaternion(new Quaternion().setFromEuler(euler));
    }

    /**
     * Treats this as a point (w = 1); m is a column-major 4x4, and a projective m is divided
     * through.
     */
    public Vector3 applyMatrix4(float[] m) {
        float vx = x, vy = y, vz = z;
        float w = m[3] * vx + m[7] * vy + m[11] * vz + m[15];
        if (w == 0) {
            w = 1;
        }
        float iw = 1f / w;
        return set((m[0] * vx + m[4] * vy + m[8] * vz + m[12]) * iw,
                (m[1] * vx + m[5] * vy + m[9] * vz + m[13]) * iw,
                (m[2] * vx + m[6] * vy + m[10] * vz + m[14]) * iw);
    }

    /**
     * From a local frame to its parent: this = quaternion * this + position.
     */
    public Vector3 transform(Vector3 position, Quaternion quaternion) {
        return applyQuaternion(quaternion).add(position);
    }

    /**
     * out = quaternion * this + position; this is left unchanged unless it is out.
     */
    public Vector3 transform(Vector3 position, Quaternion quaternion, Vector3 out) {
        float px = position.x, py = position.y, pz = position.z;
        out.copy(this).applyQuaternion(quaternion);
        return out.set(out.x + px, out.y + py, out.z + pz);
    }

    /**
     * The translation of a column-major 4x4.
     */
    public Vector3 setFromMatrixPosition(float[] m) {
        return set(m[12], m[13], m[14]);
    }

    public Vector3 fromArray(float[] array, int offset) {
        return set(array[offset], array[offset + 1], array[offset + 2]);
    }

    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        return array;
    }

    @Override
    public Vector3 fromArrayBuffer(FloatArrayBuffer buffer, int index) {
        return set(buffer.getX(index), buffer.getY(index), buffer.getZ(index));
    }

    /**
     * Reads three floats starting offset floats into the item at index, for buffers whose items
     * pack several values (an instance transform: position, quaternion, scale).
     */
    public Vector3 fromArrayBuffer(FloatArrayBuffer buffer, int index, int offset) {
        return fromArray(buffer.array(), index * buffer.getItemSize() + offset);
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        // Through the float's shortest decimal form, so 0.1f is written as 0.1 and not as
        // 0.10000000149011612.
        array.put(Double.parseDouble(Float.toString(x)));
        array.put(Double.parseDouble(Float.toString(y)));
        array.put(Double.parseDouble(Float.toString(z)));
        return array;
    }

    public Vector3 fromJSONArray(JSONArray array) throws JSONException {
        return set((float) array.getDouble(0), (float) array.getDouble(1), (float) array.getDouble(2));
    }

    public boolean isAlmostEquals(Vector3 v) {
        return isAlmostEquals(v, Mathf.EPSILON);
    }

    /**
     * True when no component differs by more than epsilon.
     */
    public boolean isAlmostEquals(Vector3 v, float epsilon) {
        return Math.abs(x - v.x) <= epsilon && Math.abs(y - v.y) <= epsilon && Math.abs(z - v.z) <= epsilon;
    }

    @Override
    public Vector3 copy(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        return this;
    }

    @Override
    public Vector3 clone() {
        return new Vector3(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vector3)) return false;
        Vector3 v = (Vector3) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        // 0 and -0 are equal, so both hash as 0.
        int result = x == 0 ? 0 : Float.floatToIntBits(x);
        result = 31 * result + (y == 0 ? 0 : Float.floatToIntBits(y));
        return 31 * result + (z == 0 ? 0 : Float.floatToIntBits(z));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
