package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Quaternion;

import java.util.ArrayList;

/**
 * Shared pool of scratch quaternions. get() hands out an identity quaternion; free() takes it back
 * and returns the pool for chaining.
 */
public class QuaternionPool {
    private static final QuaternionPool instance = new QuaternionPool();
    private static final ArrayList<Quaternion> quaternions = new ArrayList<>();

    private QuaternionPool() {
    }

    public static Quaternion get() {
        synchronized (quaternions) {
            int size = quaternions.size();
            if (size > 0) {
                return quaternions.remove(size - 1).identity();
            }
        }
        return new Quaternion();
    }

    public static QuaternionPool free(Quaternion quaternion) {
        synchronized (quaternions) {
            quaternions.add(quaternion);
        }
        return instance;
    }
}
