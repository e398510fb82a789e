package com.pelmerio.bricks3dengine.core;

/**
 * ObjectPool with the free() name the physics and weapon code use. Freed objects come back from
 * get() as they were left.
 */
public class Pool<T> extends ObjectPool<T> {

    public Pool(Class<T> refClass) {
        super(refClass);
    }

    public Pool<T> free(T object) {
        release(object);
        return this;
    }
}
