/*
 * A mutable four-float value with no normalisation or validation; set and multiplyScalar overwrite
 * it and return it, and dot and toString only read it.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * A 4D vector, such as a plane (normal, constant) or a viewport (x, y, width, height).
 */
public class Vector4 {

    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4() {
    }

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /**
     * For a plane stored as (normal, constant) and a point given with w = 1, this yields
     * normal·point + constant.
     */
    public float dot(Vector4 v) {
        return x * v.x + y * v.y + z * v.z + w * v.w;
    }

    public Vector4 multiplyScalar(float scale) {
        x *= scale;
        y *= scale;
        z *= scale;
        w *= scale;
        return this;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + "," + w;
    }
}
