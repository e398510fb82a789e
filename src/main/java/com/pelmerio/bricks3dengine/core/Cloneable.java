package com.pelmerio.bricks3dengine.core;

/**
 * An object that can make a copy of itself (clone) and take the state of another (copy).
 */
public interface Cloneable<T> {

    T clone();

    T copy(T source);
}
