/*
 * Keeps released objects in a list and hands them back last-in first-out. It creates a new
 * instance through the class's no-argument constructor, by reflection, only when the list is
 * empty.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;
import java.util.Collections;

public class ObjectPool<T> {
    protected final Class<T> refClass;
    protected final ArrayList<T> objects = new ArrayList<>();

    public ObjectPool(Class<T> refClass) {
        this.refClass = refClass;
    }

    private T create() {
        try {
            // Reflection failures, such as a missing or inaccessible no-argument constructor, are
            // rethrown as IllegalStateException.
            return this.refClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public T get() {
        return this.isEmpty() ? this.create() : objects.remove(objects.size() - 1);
    }

    public boolean isEmpty() {
        return this.objects.isEmpty();
    }

    /**
     * Duplicates are not checked, so releasing one object twice lets get() hand it out twice.
     */
    public ObjectPool<T> release(T object) {
        this.objects.add(object);
        return this;
    }

    public ObjectPool<T> release(T[] objects) {
        Collections.addAll(this.objects, objects);
        return this;
    }

    /**
     * Moves the objects and empties the caller's list; the array overload leaves its array as it
     * was.
     */
    public ObjectPool<T> release(ArrayList<T> objects) {
        this.objects.addAll(objects);
        objects.clear();
        return this;
    }

    public int size() {
        return this.objects.size();
    }

    public void clear() {
        this.objects.clear();
    }
}
