package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

/**
 * Sphere (shape A) against a triangle mesh (shape B). Candidate triangles from the mesh tree are
 * each passed to another detector.
 */
public class SphereTrimeshCollisionDetector extends CollisionDetector {

    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final Sphere sphere = new Sphere();

    public SphereTrimeshCollisionDetector(Narrowphase narrowphase) {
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
        var trimesh = (TrimeshShape)shapeB;

        // The query runs in mesh local space and uses the sphere's bounding radius.
        Transform.pointToLocalSpace(positionB, quaternionB, positionA, sphere.center);
        sphere.radius = shapeA.boundingRadius;

        trimesh.tree.query(sphere, triangles);

        // Every candidate triangle goes to the sphere-polyhedron detector with the same positions
        // and quaternions, and the contacts from all of them are summed.
        var detector = narrowphase.collisionDetectors.get(Shape.SPHERE | Shape.POLYHEDRON);
        var contacts = 0;

        for (var i = 0; i < triangles.size(); i++) {
            contacts += detector.detectCollision(shapeA, triangles.get(i), positionA, positionB, quaternionA,
                    quaternionB, bodyA, bodyB);
        }

        // The list is a field reused across calls; clearing it here leaves it empty for the next
        // one.
        triangles.clear();

        return contacts;
    }
}
