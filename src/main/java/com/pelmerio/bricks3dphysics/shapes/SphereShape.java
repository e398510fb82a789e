/*
 * Sphere collision shape whose bounding radius equals its radius.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SphereShape extends Shape {

    public final float radius;

    /**
     * Constructor
     *
     * @param radius The radius of this sphere.
     */
    public SphereShape(float radius) {
        super(SPHERE);

        this.radius = radius;

        this.computeBoundingRadius();
    }

    @Override
    public void computeBoundingRadius() {
        this.boundingRadius = this.radius;
    }

    @Override
    public void computeAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // Rotation does not change a sphere, so the quaternion is ignored. Position (1, 0, 0) with
        // radius 2 gives a box from (-1, -2, -2) to (3, 2, 2).
        box.min.copy(position).subScalar(this.radius);
        box.max.copy(position).addScalar(this.radius);
    }

}
