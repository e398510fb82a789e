/*
 * Maps the polyhedron centre into mesh space to form a query sphere with the polyhedron's bounding
 * radius. It collects candidate triangles from the mesh tree into a reused list. Each candidate
 * goes to the detector held under Shape.POLYHEDRON, and the contact counts are summed. Triangles
 * are passed with the mesh pose xj, qj unchanged.
 */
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
 * Queries the mesh tree with the polyhedron's bounding sphere. Each returned triangle goes to the
 * polyhedron-polyhedron detector.
 */
public class PolyhedronTrimeshCollisionDetector extends CollisionDetector {
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final Sphere sphere = new Sphere();

    public PolyhedronTrimeshCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape polyShape, Shape trimeshShape,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        TrimeshShape trimesh = (TrimeshShape) trimeshShape;

        // The sphere centre is expressed in the mesh's own frame, so the tree can be queried
        // without transforming the mesh.
        Transform.pointToLocalSpace(xj, qj, xi, sphere.center);
        sphere.radius = polyShape.boundingRadius;
        trimesh.tree.query(sphere, triangles);

        // The lookup key is Shape.POLYHEDRON alone, fetched once per call.
        CollisionDetector detector = narrowphase.collisionDetectors.get(Shape.POLYHEDRON);

        int numContacts = 0;
        int numTriangles = triangles.size();

        for (int i = 0; i < numTriangles; i++) {
            numContacts += detector.detectCollision(polyShape, triangles.get(i), xi, xj, qi, qj, bi, bj);
        }

        // The reused list is cleared after the loop, so triangles from one call never carry into
        // the next.
        triangles.clear();

        return numContacts;
    }
}
