package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * The capsule-capsule collision detector.
 *
 */
public class CapsuleCapsuleCollisionDetector extends CollisionDetector {

    /**
     * Scratch vectors reused on every call, so one detector instance must not run two detections
     * at once.
     */
    private final Vector3 offset1 = new Vector3();
    private final Vector3 offset2 = new Vector3();

    public CapsuleCapsuleCollisionDetector(Narrowphase np) {
        super(np);
    }

    /**
     * Detects the collision between the shapes.
     *
     * @param shape1  The first capsule shape.
     * @param shape2  The second capsule shape.
     * @param pos1    The first capsule position.
     * @param pos2    The second capsule position.
     * @param quat1   The first capsule quaternion.
     * @param quat2   The second capsule quaternion.
     * @param body1   The first capsule body.
     * @param body2   The second capsule body.
     */
    @Override
    public int detectCollision(Shape shape1, Shape shape2, Vector3 pos1, Vector3 pos2, Quaternion quat1,
                               Quaternion quat2, Body body1, Body body2) {

        CapsuleShape capsuleShape1 = (CapsuleShape) shape1;
        CapsuleShape capsuleShape2 = (CapsuleShape) shape2;
        CollisionDetector sphereDetector = narrowphase.collisionDetectors.get(Shape.SPHERE);
        CollisionDetector polyhedronCapsuleDetector = narrowphase.collisionDetectors.get(Shape.POLYHEDRON | Shape.CAPSULE);

        int numContacts = 0;

        // Collision between the shapes supporting spheres.
        for (int i = 0; i < 2; i++) {
            offset1.set(0, i == 0 ? capsuleShape1.getCenterSphereBottom() : capsuleShape1.getCenterSphereTop(), 0);
            // offset1 is transformed in place, so it is rebuilt for each i before the inner loop
            // uses it.
            Transform.pointToWorldFrame(pos1, quat1, offset1, offset1);

            for (int j = 0; j < 2; j++) {
                offset2.set(0, j == 0 ? capsuleShape2.getCenterSphereBottom() : capsuleShape2.getCenterSphereTop(), 0);
                Transform.pointToWorldFrame(pos2, quat2, offset2, offset2);

                numContacts += sphereDetector.detectCollision(capsuleShape1.supportingSphereShape,
                        capsuleShape2.supportingSphereShape, offset1, offset2, quat1, quat2,
                        body1, body2);
            }
        }

        // Collisions between the capsule's supporting polyhedron and the other shape.
        numContacts += polyhedronCapsuleDetector.detectCollision(capsuleShape1.supportingPolyhedronShape, shape2, pos1, pos2,
                quat1, quat2, body1, body2);
        // Roles are swapped so capsule 2's cylinder is tested against capsule 1, with the bodies
        // passed in matching swapped order.
        numContacts += polyhedronCapsuleDetector.detectCollision(capsuleShape2.supportingPolyhedronShape, shape1, pos2, pos1,
                quat2, quat1, body2, body1);

        return numContacts;
    }

}
