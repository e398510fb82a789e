package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;

import java.util.Arrays;
import java.util.List;

/**
 * A vertex attribute: a float array read as items of itemSize floats (3 for positions and normals,
 * 2 for uvs). array() is the array itself, always exactly length() long. The flags tell the
 * renderer to upload the data again (needsUpdate), to keep it in a buffer meant for frequent
 * changes (dynamic) and to advance it once per instance instead of per vertex (divisor 1).
 */
public class FloatArrayBuffer {

    private static final float[] EMPTY = new float[0];

    private final int itemSize;
    /**
     * The data, the same array as array() returns; replace it with put().
     */
    public float[] array = EMPTY;
    private boolean needsUpdate = false;
    private boolean dynamic = false;
    private int divisor = 0;

    public FloatArrayBuffer(int itemSize) {
        this.itemSize = itemSize;
    }

    public int getItemSize() {
        return itemSize;
    }

    /**
     * Takes array as the data, without copying it.
     */
    public FloatArrayBuffer put(float[] array) {
        this.array = array != null ? array : EMPTY;
        return this;
    }

    /**
     * Sets the float at index in the array (not an item index).
     */
    public FloatArrayBuffer put(int index, float value) {
        array[index] = value;
        return this;
    }

    /**
     * Appends values, growing the array.
     */
    public FloatArrayBuffer addAll(float... values) {
        float[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        array = result;
        return this;
    }

    public float[] array() {
        return array;
    }

    /**
     * A copy of the items from startItem up to endItem (exclusive); items past the end are left
     * out, so an empty buffer gives an empty array.
     */
    public float[] array(int startItem, int endItem) {
        int from = Math.min(startItem * itemSize, array.length);
        int to = Math.min(endItem * itemSize, array.length);
        return Arrays.copyOfRange(array, from, Math.max(from, to));
    }

    /**
     * A copy of the data.
     */
    public float[] toArray() {
        return array.clone();
    }

    /**
     * Number of floats.
     */
    public int length() {
        return array.length;
    }

    /**
     * Number of items.
     */
    public int count() {
        return array.length / itemSize;
    }

    public boolean isEmpty() {
        return array.length == 0;
    }

    public FloatArrayBuffer clear() {
        array = EMPTY;
        return this;
    }

    /**
     * The float at index in the array (not an item index).
     */
    public float get(int index) {
        return array[index];
    }

    public float getX(int item) {
        return array[item * itemSize];
    }

    public float getY(int item) {
        return array[item * itemSize + 1];
    }

    public float getZ(int item) {
        return array[item * itemSize + 2];
    }

    public FloatArrayBuffer setX(int item, float x) {
        array[item * itemSize] = x;
        return this;
    }

    public FloatArrayBuffer setY(int item, float y) {
        array[item * itemSize + 1] = y;
        return this;
    }

    public FloatArrayBuffer setZ(int item, float z) {
        array[item * itemSize + 2] = z;
        return this;
    }

    public FloatArrayBuffer setValue(int item, float x, float y) {
        int offset = item * itemSize;
        array[offset] = x;
        array[offset + 1] = y;
        return this;
    }

    public FloatArrayBuffer setValue(int item, float x, float y, float z) {
        int offset = item * itemSize;
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        return this;
    }

    public FloatArrayBuffer set(int item, float x, float y, float z) {
        return setValue(item, x, y, z);
    }

    /**
     * Replaces the data with the components of the vectors (Vector2, Vector3 or Vector4), itemSize
     * components each.
     */
    public FloatArrayBuffer fromList(List<?> vectors) {
        float[] result = new float[vectors.size() * itemSize];
        float[] components = new float[4];
        for (int i = 0; i < vectors.size(); i++) {
            Object vector = vectors.get(i);
            if (vector instanceof Vector2) {
                components[0] = ((Vector2) vector).x;
                components[1] = ((Vector2) vector).y;
                components[2] = components[3] = 0;
            } else if (vector instanceof Vector3) {
                components[0] = ((Vector3) vector).x;
                components[1] = ((Vector3) vector).y;
                components[2] = ((Vector3) vector).z;
                components[3] = 0;
            } else if (vector instanceof Vector4) {
                components[0] = ((Vector4) vector).x;
                components[1] = ((Vector4) vector).y;
                components[2] = ((Vector4) vector).z;
                components[3] = ((Vector4) vector).w;
            } else {
                throw new IllegalArgumentException("Not a vector: " + vector);
            }
            System.arraycopy(components, 0, result, i * itemSize, Math.min(itemSize, 4));
        }
        array = result;
        return this;
    }

    public FloatArrayBuffer fromArrayList(List<Vector3> vectors) {
        return fromList(vectors);
    }

    /**
     * Reverses the order of the items; on a list of triangles this also reverses each triangle's
     * winding, e.g. after mirroring.
     */
    public FloatArrayBuffer flip() {
        for (int i = 0, j = count() - 1; i < j; i++, j--) {
            for (int k = 0; k < itemSize; k++) {
                float tmp = array[i * itemSize + k];
                array[i * itemSize + k] = array[j * itemSize + k];
                array[j * itemSize + k] = tmp;
            }
        }
        return this;
    }

    public FloatArrayBuffer setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        return this;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public FloatArrayBuffer setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
        return this;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public FloatArrayBuffer setDivisor(int divisor) {
        this.divisor = divisor;
        return this;
    }

    public int getDivisor() {
        return divisor;
    }

    /**
     * A copy with its own array and the same item size, dynamic flag and divisor.
     */
    @Override
    public FloatArrayBuffer clone() {
        FloatArrayBuffer clone = new FloatArrayBuffer(itemSize);
        clone.array = array.clone();
        clone.dynamic = dynamic;
        clone.divisor = divisor;
        return clone;
    }

    /**
     * The floats separated by commas, as fromString reads them; an empty buffer gives "".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(array.length * 8);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) builder.append(',');
            builder.append(array[i]);
        }
        return builder.toString();
    }

    /**
     * Replaces the data with the comma-separated floats of string (toString's format).
     */
    public FloatArrayBuffer fromString(String string) {
        string = string.trim();
        if (string.isEmpty()) {
            array = EMPTY;
            return this;
        }
        String[] parts = string.split(",");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i].trim());
        }
        array = result;
        return this;
    }
}
