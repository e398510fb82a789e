package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * The sphere-capsule collision detector.
 *
 */
public class SphereCapsuleCollisionDetector extends CollisionDetector {

    /**
     * Scratch vector reused for both end spheres.
     */
    private final Vector3 offset = new Vector3();

    public SphereCapsuleCollisionDetector(Narrowphase np) {
        super(np);
    }

    /**
     * Detects the collision between the shapes.
     *
     * @param shape1  The sphere shape.
     * @param shape2  The capsule shape.
     * @param pos1    The sphere position.
     * @param pos2    The capsule position.
     * @param quat1   The sphere quaternion.
     * @param quat2   The capsule quaternion.
     * @param body1   The sphere body.
     * @param body2   The capsule body.
     */
    @Override
    public int detectCollision(Shape shape1, Shape shape2, Vector3 pos1, Vector3 pos2, Quaternion quat1,
                               Quaternion quat2, Body body1, Body body2) {
        CapsuleShape capsuleShape2 = (CapsuleShape) shape2;
        CollisionDetector sphereDetector = narrowphase.collisionDetectors.get(Shape.SPHERE);
        CollisionDetector spherePolyhedronDetector = narrowphase.collisionDetectors.get(Shape.SPHERE | Shape.POLYHEDRON);
        int numContacts = 0;

        // Collision between the shape and the top sphere.
        offset.set(0, capsuleShape2.getCenterSphereTop(), 0);
        Transform.pointToWorldFrame(pos2, quat2, offset, offset);
        // The free sphere stays first in every call, so bodies keep their original order.
        numContacts += sphereDetector.detectCollision(shape1, capsuleShape2.supportingSphereShape, pos1, offset, quat1, quat2, body1, body2);

        // Collision between the shape and the bottom sphere.
        offset.set(0, capsuleShape2.getCenterSphereBottom(), 0);
        Transform.pointToWorldFrame(pos2, quat2, offset, offset);
        numContacts += sphereDetector.detectCollision(shape1, capsuleShape2.supportingSphereShape, pos1, offset, quat1, quat2, body1, body2);

        // Collision between the capsule's supporting polyhedron and the other shape.
        numContacts += spherePolyhedronDetector.detectCollision(shape1, capsuleShape2.supportingPolyhedronShape, pos1, pos2, quat1, quat2, body1, body2);

        return numContacts;
    }

}
