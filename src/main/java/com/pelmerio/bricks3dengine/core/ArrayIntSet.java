/*
 * Keeps the ints in ascending order in the first size slots of values, so put and contains can
 * binary-search that prefix, and valueAt and the iterator read it in order; the array doubles when
 * full.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set of ints kept sorted, so valueAt walks them in ascending order.
 */
public class ArrayIntSet implements Iterable<Integer> {

    /**
     * Only the first size slots hold members; later slots are spare capacity or leftovers from
     * clear and are never read.
     */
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
        // A missing value makes binarySearch return minus its insertion point minus one, which ~
        // turns back into the insertion point: with {2, 5, 9}, put(7) gets -3 and ~(-3) is 2.
        index = ~index;
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        // Shifts the tail one slot right to open the gap at index.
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

    /**
     * index must be below size.
     */
    public int valueAt(int index) {
        return values[index];
    }

    /**
     * Keeps the array and its capacity.
     */
    public void clear() {
        size = 0;
    }

    /**
     * The values in ascending order.
     */
    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public Integer next() {
                if (index >= size) {
                    throw new NoSuchElementException();
                }
                return values[index++];
            }
        };
    }
}
