/*
 * Produces plane-versus-trimesh contacts by passing each triangle of the mesh, as a polyhedron, to
 * the detector the narrowphase holds under Shape.PLANE | Shape.POLYHEDRON. The poses and bodies
 * are passed through unchanged, and the counts the detector reports are summed.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

public class PlaneTrimeshCollisionDetector extends CollisionDetector {

    public PlaneTrimeshCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape planeShape, Shape trimeshShape,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        int numContacts = 0;

        TrimeshShape trimesh = (TrimeshShape) trimeshShape;
        // The key is the bitwise OR of the two shape flags, and it is looked up once before the
        // loop.
        CollisionDetector detector = narrowphase.collisionDetectors.get(Shape.PLANE | Shape.POLYHEDRON);

        ArrayList<PolyhedronShape> triangles = trimesh.getTriangles();
        int numTriangles = triangles.size();

        for (int i = 0; i < numTriangles; i++) {
            // Every triangle is tested with no bounding-volume culling, so cost grows with the
            // mesh's triangle count.
            numContacts += detector.detectCollision(planeShape, triangles.get(i), xi, xj, qi, qj, bi, bj);
        }

        return numContacts;
    }
}
