package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps string keys to values and keeps the insertion order, so keyAt and valueAt walk the entries
 * in the order they were first put.
 */
public class ArrayAssoc<V> implements Iterable<String> {

    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<V> values = new ArrayList<>();
    private final HashMap<String, Integer> indices = new HashMap<>();

    public V get(String key) {
        Integer index = indices.get(key);
        return index != null ? values.get(index) : null;
    }

    /**
     * A key that is already there keeps its position and gets the new value.
     */
    public ArrayAssoc<V> put(String key, V value) {
        Integer index = indices.get(key);
        if (index != null) {
            values.set(index, value);
        } else {
            indices.put(key, keys.size());
            keys.add(key);
            values.add(value);
        }
        return this;
    }

    public boolean containsKey(String key) {
        return indices.containsKey(key);
    }

    public V remove(String key) {
        Integer index = indices.remove(key);
        if (index == null) {
            return null;
        }
        keys.remove((int) index);
        V value = values.remove((int) index);
        for (int i = index; i < keys.size(); i++) {
            indices.put(keys.get(i), i);
        }
        return value;
    }

    public int size() {
        return keys.size();
    }

    public String keyAt(int index) {
        return keys.get(index);
    }

    public V valueAt(int index) {
        return values.get(index);
    }

    public void clear() {
        keys.clear();
        values.clear();
        indices.clear();
    }

    /**
     * The keys in insertion order; removing through the iterator is not supported.
     */
    @Override
    public Iterator<String> iterator() {
        return Collections.unmodifiableList(keys).iterator();
    }
}
