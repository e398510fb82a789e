/*
 * Base type for narrowphase contact tests between two shapes. Subclasses override detectCollision,
 * create and add contact constraints through the shared narrowphase, and return how many they
 * added.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class CollisionDetector {
    protected final Narrowphase narrowphase;

    public CollisionDetector(Narrowphase narrowphase) {
        this.narrowphase = narrowphase;
    }

    public int detectCollision(Shape shapeA, Shape shapeB,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        // A count of zero tells the caller that no contact constraints were created for this pair.
        return 0;
    }
}
