package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Representation of an infinite plane shape. The plane is constructed facing in the positive Z direction
 * (0, 0, 1). You can apply a rotation to give it any orientation you like.
 */
public class PlaneShape extends Shape {

    private final Vector3 worldNormal = new Vector3();

    public PlaneShape() {
        super(Shape.PLANE);

        this.computeBoundingRadius();
    }

    @Override
    public void computeBoundingRadius() {
        // The plane is infinite, so no finite radius bounds it.
        this.boundingRadius = Float.MAX_VALUE;
    }

    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // Scratch field reused across calls instead of allocating.
        this.worldNormal.set(0, 0, 1).applyQuaternion(quaternion);

        box.min.set(Float.NEGATIVE_INFINITY);
        box.max.set(Float.POSITIVE_INFINITY);

        // The box stays infinite except on an axis the world normal matches exactly. There it ends
        // at the plane and keeps the side behind the normal. A tilted plane gets a fully infinite
        // box.
        if (this.worldNormal.x == 1) {
            box.max.x = position.x;
        }

        if (this.worldNormal.y == 1) {
            box.max.y = position.y;
        }

        if (this.worldNormal.z == 1) {
            box.max.z = position.z;
        }

        if (this.worldNormal.x == -1) {
            box.min.x = position.x;
        }

        if (this.worldNormal.y == -1) {
            box.min.y = position.y;
        }

        if (this.worldNormal.z == -1) {
            box.min.z = position.z;
        }
    }

}
