package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * Common type of the vectors a curve or a buffer yields (Vector2 or Vector3).
 */
public abstract class Vector {

    /**
     * Reads the item at index (the index-th vector, not the index-th float) from the buffer.
     */
    public abstract Vector fromArrayBuffer(FloatArrayBuffer buffer, int index);
}
