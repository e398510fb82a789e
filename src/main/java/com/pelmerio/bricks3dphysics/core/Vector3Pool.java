package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Shared pool of scratch vectors. get() hands out a zeroed vector; free() takes it back and returns
 * the pool, so several frees can be chained: {@code Vector3Pool.free(a).free(b)}.
 */
public class Vector3Pool {
    private static final Vector3Pool instance = new Vector3Pool();
    private static final ArrayList<Vector3> vectors = new ArrayList<>();

    private Vector3Pool() {
    }

    public static Vector3 get() {
        synchronized (vectors) {
            int size = vectors.size();
            if (size > 0) {
                return vectors.remove(size - 1).setZero();
            }
        }
        return new Vector3();
    }

    public static Vector3Pool free(Vector3 vector) {
        synchronized (vectors) {
            vectors.add(vector);
        }
        return instance;
    }
}
