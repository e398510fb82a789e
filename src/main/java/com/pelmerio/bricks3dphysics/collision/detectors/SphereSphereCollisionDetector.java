package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

/**
 * Sphere against sphere. diff is a field, so one instance can serve only one call at a time.
 */
public class SphereSphereCollisionDetector extends CollisionDetector {

    private final Vector3 diff = new Vector3();

    public SphereSphereCollisionDetector(Narrowphase narrowphase) {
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
        var radiusA = ((SphereShape)shapeA).radius;
        var radiusB = ((SphereShape)shapeB).radius;
        positionA.sub(positionB, diff);
        var r = radiusA + radiusB;

        // Comparing squares avoids a square root, and spheres that exactly touch still produce a
        // contact.
        if (diff.lengthSq() > r * r) return 0;

        var contactEquation = narrowphase.createContactEquation(bodyA, bodyB);

        // The normal points from A's center toward B's. E.g. radii 1 and 2, A at origin, B at
        // (2.5,0,0): p1 (1,0,0), p2 (0.5,0,0) before the body offsets are applied.
        positionB.sub(positionA, contactEquation.normal);
        contactEquation.normal.normalize();
        contactEquation.localPointA.copy(contactEquation.normal);
        contactEquation.localPointB.copy(contactEquation.normal);
        contactEquation.localPointA.multiplyScalar(radiusA);
        contactEquation.localPointB.multiplyScalar(-radiusB);

        // Stores the surface points relative to the body positions rather than the shape
        // positions.
        contactEquation.localPointA.add(positionA);
        contactEquation.localPointA.sub(bodyA.position);
        contactEquation.localPointB.add(positionB);
        contactEquation.localPointB.sub(bodyB.position);

        narrowphase.addContactEquation(contactEquation);

        return 1;
    }
}
