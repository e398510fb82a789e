package com.pelmerio.bricks3dengine.core;

/**
 * Values stored under an unordered pair of non-negative ids: (a, b) and (b, a) are the same entry.
 * The pair is packed into one int key, which keyAt returns and has(int)/get(int) accept; packing is
 * unique while both ids are below 65535.
 */
public class TupleDictionary<T> {

    private final SparseArray<T> data = new SparseArray<>();

    /**
     * Triangular packing: with hi >= lo the key is hi * (hi + 1) / 2 + lo, so (3, 5) and (5, 3)
     * both give 18.
     */
    public static int getKey(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        return hi * (hi + 1) / 2 + lo;
    }

    public void put(int a, int b, T value) {
        data.put(getKey(a, b), value);
    }

    public T get(int a, int b) {
        return data.get(getKey(a, b));
    }

    public T get(int key) {
        return data.get(key);
    }

    public boolean has(int a, int b) {
        return data.containsKey(getKey(a, b));
    }

    public boolean has(int key) {
        return data.containsKey(key);
    }

    public int size() {
        return data.size();
    }

    public int keyAt(int index) {
        return data.keyAt(index);
    }

    public T valueAt(int index) {
        return data.valueAt(index);
    }

    public void clear() {
        data.clear();
    }
}
