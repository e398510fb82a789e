package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

/**
 * Sphere (shape A) against a plane (shape B) whose normal is local +Z rotated by quaternionB. The
 * scratch vectors are fields, so one instance can serve only one call at a time.
 */
public class SpherePlaneCollisionDetector extends CollisionDetector {

    private final Vector3 relative = new Vector3();
    private final Vector3 along = new Vector3();

    public SpherePlaneCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    /**
     * @inheritDoc
     *
     * @param shapeA             The Shape of the Body A.
     * @param shapeB             The Shape of the Body B.
     * @param positionA          The position of the Body A.
     * @param positionB          The position of the Body B.
     * @param quaternionA        The quaternion of the Body A.
     * @param quaternionB        The quaternion of the Body B.
     * @param bodyA              The Body A.
     * @param bodyB              The Body B.
     * @return                   Returns the number of contacts added.
     */
    @Override
    public int detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion quaternionA,
                                Quaternion quaternionB, Body bodyA, Body bodyB) {
        var sphere = (SphereShape)shapeA;
        var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);
        contactEquation.normal.set(0, 0, 1);
        contactEquation.normal.applyQuaternion(quaternionB);
        // Negated so the contact normal points from the sphere into the plane, and p1 below
        // becomes the sphere point nearest the plane.
        contactEquation.normal.negate();
        contactEquation.normal.normalize();

        contactEquation.normal.multiplyScalar(sphere.radius, contactEquation.localPointA);
        positionA.sub(positionB, relative);

        // Removes the height component, leaving in p2 the sphere center projected onto the plane,
        // relative to positionB.
        contactEquation.normal.multiplyScalar(contactEquation.normal.dot(relative), along);
        relative.sub(along, contactEquation.localPointB);

        // Signed height of the center above the plane. A center below the plane gives a negative
        // value and still counts as contact. E.g. radius 1, center at height 0.5: 0.5 <= 1, so
        // there is contact.
        var height = -relative.dot(contactEquation.normal);

        if (height <= sphere.radius) {
            // p1 and p2 so far are relative to the shape positions; these steps store them
            // relative to the body positions instead.
            contactEquation.localPointA.add(positionA);
            contactEquation.localPointA.sub(bodyA.position);
            contactEquation.localPointB.add(positionB);
            contactEquation.localPointB.sub(bodyB.position);

            narrowphase.addContactEquation(contactEquation);
            return 1;
        } else return 0;
    }
}
