/*
 * Maps int keys to objects with two parallel arrays kept sorted by key, where size counts the live
 * leading slots. Lookups binary-search only those slots, and put and remove shift the tail to keep
 * the order.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Maps int keys to objects. Keys are kept sorted, so keyAt and valueAt walk them in ascending
 * order and lookups are binary searches.
 */
public class SparseArray<E> {

    private int[] keys;
    private Object[] values;
    private int size = 0;

    public SparseArray() {
        this(8);
    }

    public SparseArray(int initialCapacity) {
        // A capacity of at least 1 lets the doubling in put actually grow the arrays, since 0 * 2
        // would stay 0.
        keys = new int[Math.max(1, initialCapacity)];
        values = new Object[keys.length];
    }

    private int indexOfKey(int key) {
        return Arrays.binarySearch(keys, 0, size, key);
    }

    /**
     * The value for key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public E get(int key) {
        int index = indexOfKey(key);
        return index >= 0 ? (E) values[index] : null;
    }

    /**
     * Replaces the value of an existing key.
     */
    public void put(int key, E value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            values[index] = value;
            return;
        }
        // A missing key makes binarySearch return -(insertion point) - 1, so ~index is the slot
        // that keeps keys sorted: inserting 5 into [2, 7] gives -2, and ~(-2) = 1.
        index = ~index;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }

    public boolean containsKey(int key) {
        return indexOfKey(key) >= 0;
    }

    public void remove(int key) {
        int index = indexOfKey(key);
        if (index >= 0) {
            removeAt(index);
        }
    }

    public void removeAt(int index) {
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        // Clears the freed last slot so the array no longer holds the removed object.
        values[size] = null;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int keyAt(int index) {
        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        return (E) values[index];
    }

    public void clear() {
        // Stale keys past size need no reset, because searches stop at size.
        Arrays.fill(values, 0, size, null);
        size = 0;
    }
}
