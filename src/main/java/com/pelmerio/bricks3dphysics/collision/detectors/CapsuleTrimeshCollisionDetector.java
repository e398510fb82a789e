/*
 * Finds contacts between a capsule and a triangle mesh. The capsule's bounding sphere, moved into
 * the mesh's local frame, queries the mesh tree for nearby triangles. Each triangle is then tested
 * with the polyhedron-capsule detector, and the contacts are summed.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

/**
 * Tests a capsule (shape A) against the mesh triangles near its bounding sphere, each with the
 * polyhedron-capsule detector.
 */
public class CapsuleTrimeshCollisionDetector extends CollisionDetector {
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final Sphere sphere = new Sphere();

    public CapsuleTrimeshCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape capsuleShape, Shape trimeshShape,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        TrimeshShape trimesh = (TrimeshShape) trimeshShape;

        Transform.pointToLocalSpace(xj, qj, xi, sphere.center);
        // The sphere is a field reused by every call; only its center and radius are set here.
        sphere.radius = capsuleShape.boundingRadius;
        // The query appends to triangles. The list is emptied after the loop, so the next call
        // starts from an empty list.
        trimesh.tree.query(sphere, triangles);

        CollisionDetector detector = narrowphase.collisionDetectors.get(Shape.POLYHEDRON | Shape.CAPSULE);

        int numContacts = 0;
        // Each triangle is passed with the mesh's position and rotation, so bj is the first body
        // of the contacts it makes.
        for (int i = 0, n = triangles.size(); i < n; i++) {
            // The polyhedron-capsule detector takes the polyhedron first.
            numContacts += detector.detectCollision(triangles.get(i), capsuleShape, xj, xi, qj, qi, bj, bi);
        }
        triangles.clear();

        return numContacts;
    }
}
