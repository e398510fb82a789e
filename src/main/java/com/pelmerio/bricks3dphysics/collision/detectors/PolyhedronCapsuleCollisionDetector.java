package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * The polyhedron-capsule collision detector.
 *
 */
public class PolyhedronCapsuleCollisionDetector extends CollisionDetector {

    /**
     * Scratch vector reused for both end spheres.
     */
    private final Vector3 offset = new Vector3();

    public PolyhedronCapsuleCollisionDetector(Narrowphase np) {
        super(np);
    }

    /**
     * Detects the collision between the shapes.
     *
     * @param shape1  The polyhedron shape.
     * @param shape2  The capsule shape.
     * @param pos1    The polyhedron position.
     * @param pos2    The capsule position.
     * @param quat1   The polyhedron quaternion.
     * @param quat2   The capsule quaternion.
     * @param body1   The polyhedron body.
     * @param body2   The capsule body.
     */
    @Override
    public int detectCollision(Shape shape1, Shape shape2, Vector3 pos1, Vector3 pos2, Quaternion quat1,
                               Quaternion quat2, Body body1, Body body2) {

        CapsuleShape capsuleShape2 = (CapsuleShape) shape2;
        CollisionDetector spherePolyhedronDetector = narrowphase.collisionDetectors.get(Shape.SPHERE | Shape.POLYHEDRON);
        CollisionDetector polyhedronDetector = narrowphase.collisionDetectors.get(Shape.POLYHEDRON);
        int numContacts = 0;

        // Collision between the shape and the top sphere.
        offset.set(0, capsuleShape2.getCenterSphereTop(), 0);
        Transform.pointToWorldFrame(pos2, quat2, offset, offset);
        // The sphere-polyhedron detector takes the sphere first, so the capsule's body comes before
        // the polyhedron's.
        numContacts += spherePolyhedronDetector.detectCollision(capsuleShape2.supportingSphereShape, shape1, offset, pos1, quat2, quat1, body2, body1);

        // Collision between the shape and the bottom sphere.
        offset.set(0, capsuleShape2.getCenterSphereBottom(), 0);
        Transform.pointToWorldFrame(pos2, quat2, offset, offset);
        numContacts += spherePolyhedronDetector.detectCollision(capsuleShape2.supportingSphereShape, shape1, offset, pos1, quat2, quat1, body2, body1);

        // Collision between the capsule's supporting polyhedron and the other shape.
        numContacts += polyhedronDetector.detectCollision(capsuleShape2.supportingPolyhedronShape, shape1, pos2, pos1, quat2, quat1, body2, body1);

        return numContacts;
    }

}
