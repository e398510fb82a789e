/*
 * Keeps floats in a backing array that grows by doubling, with size counting the used slots; add
 * and addAll grow it before writing, get reads only below size, and toArray copies just those.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A growable list of primitive floats.
 */
public class FloatList {

    private float[] array;
    private int size = 0;

    public FloatList() {
        array = new float[16];
    }

    /**
     * Starts with the given values, e.g. the vertices of a marker.
     */
    public FloatList(float... values) {
        // Capacity is at least 16, the extra slots zero; e.g. three values give capacity 16, size
        // 3.
        array = Arrays.copyOf(values, Math.max(16, values.length));
        size = values.length;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > array.length) {
            // Growing to the larger of the need and double the length covers a big addAll, e.g. 40
            // needed from 16 grows to 40.
            array = Arrays.copyOf(array, Math.max(capacity, array.length * 2));
        }
    }

    public FloatList add(float value) {
        ensureCapacity(size + 1);
        array[size++] = value;
        return this;
    }

    public FloatList addAll(float... values) {
        ensureCapacity(size + values.length);
        System.arraycopy(values, 0, array, size, values.length);
        size += values.length;
        return this;
    }

    public float get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return array[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    /**
     * A copy of the values, sized to the list.
     */
    public float[] toArray() {
        return Arrays.copyOf(array, size);
    }
}
