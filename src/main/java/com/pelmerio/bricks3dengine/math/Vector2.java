/*
 * A mutable 2D vector whose arithmetic methods overwrite the receiver's components and return it,
 * so calls chain without allocating. It reads the index-th item of a FloatArrayBuffer through getX
 * and getY. It transforms itself by passing itself to XForm.apply, which writes the result back
 * into it. equals compares exact float values, and hashCode folds zero so it agrees with equals.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * A 2D vector. Methods change this vector and return it.
 */
public class Vector2 extends Vector implements Cloneable<Vector2> {

    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * Both components set to value.
     */
    public Vector2 set(float value) {
        return set(value, value);
    }

    public Vector2 setZero() {
        return set(0, 0);
    }

    public Vector2 add(Vector2 v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public Vector2 sub(Vector2 v) {
        x -= v.x;
        y -= v.y;
        return this;
    }

    public Vector2 multiplyScalar(float scale) {
        x *= scale;
        y *= scale;
        return this;
    }

    /**
     * this += v * scale.
     */
    public Vector2 multiplyAdd(float scale, Vector2 v) {
        x += v.x * scale;
        y += v.y * scale;
        return this;
    }

    public float lengthSq() {
        return x * x + y * y;
    }

    public float distanceTo(Vector2 v) {
        float dx = x - v.x, dy = y - v.y;
        // Differences are taken before squaring, so neither vector is changed; e.g. (1,1) to (4,5)
        // gives 3 and 4, so the distance is 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The angle between the two directions, from 0 to PI; PI/2 when either is zero.
     */
    public float angleTo(Vector2 v) {
        // One square root of the product of squared lengths equals the product of the lengths;
        // e.g. (3,0) and (0,4) give sqrt(9*16)=12, the dot product 0, and acos(0)=PI/2.
        float denominator = (float) Math.sqrt(lengthSq() * v.lengthSq());
        if (denominator == 0) {
            return (float) (Math.PI / 2);
        }
        // Rounding can push the cosine slightly past -1 or 1, where acos returns NaN, so it is
        // clamped first.
        return (float) Math.acos(Mathf.clamp((x * v.x + y * v.y) / denominator, -1, 1));
    }

    /**
     * Transforms this point by a 2D transform made with XForm.
     */
    public Vector2 applyXForm(float[] xform) {
        // XForm.apply reads x and y before calling set, so this point can be both the input and
        // the output.
        return XForm.apply(xform, this);
    }

    @Override
    public Vector2 fromArrayBuffer(FloatArrayBuffer buffer, int index) {
        return set(buffer.getX(index), buffer.getY(index));
    }

    @Override
    public Vector2 copy(Vector2 v) {
        x = v.x;
        y = v.y;
        return this;
    }

    @Override
    public Vector2 clone() {
        return new Vector2(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vector2)) return false;
        Vector2 v = (Vector2) o;
        return x == v.x && y == v.y;
    }

    @Override
    public int hashCode() {
        // 0 and -0 are equal, so both hash as 0.
        int result = x == 0 ? 0 : Float.floatToIntBits(x);
        return 31 * result + (y == 0 ? 0 : Float.floatToIntBits(y));
    }

    @Override
    public String toString() {
        // Components are joined by a comma with no space, e.g. "1.0,2.5".
        return x + "," + y;
    }
}
