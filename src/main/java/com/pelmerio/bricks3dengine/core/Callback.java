package com.pelmerio.bricks3dengine.core;

/**
 * Receives one value, for example a search text, a signed-in account or a visited object. The
 * result tells the caller whether to go on: a walk over objects stops at the first false.
 */
public interface Callback<T> {

    boolean call(T value);
}
