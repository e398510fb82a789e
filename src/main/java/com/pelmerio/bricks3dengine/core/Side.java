package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The six axis directions of a box, in the order its faces are drawn.
 */
public enum Side {
    FORWARD(Vector3.forward),
    BACK(Vector3.back),
    LEFT(Vector3.left),
    RIGHT(Vector3.right),
    UP(Vector3.up),
    DOWN(Vector3.down);

    private final Vector3 direction;

    Side(Vector3 direction) {
        this.direction = direction;
    }

    /**
     * A new unit vector on each call, so callers may change it freely.
     */
    public Vector3 getDirection() {
        return direction.clone();
    }

    /**
     * Position of the side in the drawing order, from 0 (FORWARD) to 5 (DOWN).
     */
    public int getOrder() {
        return ordinal();
    }
}
