package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A set of ints kept sorted, so valueAt walks them in ascending order.
 */
public class ArrayIntSet {

    private int[] values = new int[8];
    private int size = 0;

    /**
     * Adds value unless it is already there; returns whether it was added.
     */
    public boolean put(int value) {
        int index = Arrays.binarySearch(values, 0, size, value);
        if (index >= 0) {
            return false;
        }
        index = ~index;
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
        return true;
    }

    public boolean contains(int value) {
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }

    public int size() {
        return size;
    }

    public int valueAt(int index) {
        return values[index];
    }
}
