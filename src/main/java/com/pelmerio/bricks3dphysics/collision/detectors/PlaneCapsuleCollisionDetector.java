package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * The plane-capsule collision detector.
 *
 */
public class PlaneCapsuleCollisionDetector extends CollisionDetector {

    /**
     * Scratch vector reused on every call, so it is reset before each transform.
     */
    private final Vector3 offset = new Vector3();

    public PlaneCapsuleCollisionDetector(Narrowphase np) {
        super(np);
    }

    /**
     * Detects the collision between the shapes.
     *
     * @param shape1  The plane shape.
     * @param shape2  The capsule shape.
     * @param pos1    The plane position.
     * @param pos2    The capsule position.
     * @param quat1   The plane quaternion.
     * @param quat2   The capsule quaternion.
     * @param body1   The plane body.
     * @param body2   The capsule body.
     */
    @Override
    public int detectCollision(Shape shape1, Shape shape2, Vector3 pos1, Vector3 pos2, Quaternion quat1,
                               Quaternion quat2, Body body1, Body body2) {

        CapsuleShape capsuleShape2 = (CapsuleShape) shape2;
        // The sphere-plane detector takes the sphere first, so shapes, positions and bodies are
        // passed in capsule-then-plane order.
        CollisionDetector spherePlaneDetector = narrowphase.collisionDetectors.get(Shape.SPHERE | Shape.PLANE);
        int numContacts = 0;

        // Distance to a plane varies linearly along the capsule's axis, so its minimum is always
        // at an end; testing the two end spheres covers the whole capsule.
        offset.set(0, capsuleShape2.getCenterSphereTop(), 0);
        Transform.pointToWorldFrame(pos2, quat2, offset, offset);
        // The capsule's quaternion serves as the sphere's orientation; a sphere's shape does not
        // depend on it.
        numContacts += spherePlaneDetector.detectCollision(capsuleShape2.supportingSphereShape, shape1, offset, pos1, quat2, quat1, body2, body1);

        offset.set(0, capsuleShape2.getCenterSphereBottom(), 0);
        Transform.pointToWorldFrame(pos2, quat2, offset, offset);
        numContacts += spherePlaneDetector.detectCollision(capsuleShape2.supportingSphereShape, shape1, offset, pos1, quat2, quat1, body2, body1);

        return numContacts;
    }

}
