/*
 * Holds one overlapping shape pair with its two bodies. set refills a reused record and returns
 * it, while its contact point list stays the same object for the record's whole life.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

public class OverlapKeeperRecord {
    public Body bodyA;
    public Body bodyB;
    public ShapeChild shapeA;
    public ShapeChild shapeB;

    public final ContactPointList contactPointList;

    public OverlapKeeperRecord() {
        contactPointList = new ContactPointList();
    }

    public OverlapKeeperRecord set(Body bi, Body bj, ShapeChild shapeA, ShapeChild shapeB) {
        this.bodyA = bi;
        this.bodyB = bj;
        this.shapeA = shapeA;
        this.shapeB = shapeB;

        return this;
    }
}
