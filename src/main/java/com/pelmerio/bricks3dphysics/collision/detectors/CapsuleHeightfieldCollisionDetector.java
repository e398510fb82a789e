/*
 * Finds contacts between a capsule and a heightfield. The capsule's center is moved into the
 * heightfield's local frame, and the helper picks the grid cells under its bounding sphere. Each
 * cell's two triangles are then tested with the polyhedron-capsule detector when their bounding
 * spheres overlap. The scratch vectors and the index array are fields shared by every call.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * Tests a capsule (shape A) against the heightfield triangles under its bounding sphere, each with
 * the polyhedron-capsule detector.
 */
public class CapsuleHeightfieldCollisionDetector extends CollisionDetector {
    private final Vector3 localPoint = new Vector3();
    private final Vector3 worldPoint = new Vector3();
    private final int[] result = new int[4];

    public CapsuleHeightfieldCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape capsuleShape, Shape heightfieldShape,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        HeightfieldShape heightfield = (HeightfieldShape) heightfieldShape;
        float r = capsuleShape.boundingRadius;

        Transform.pointToLocalSpace(xj, qj, xi, localPoint);
        // Fills result with the cell ranges: i runs from result[0] and j from result[2], up to the
        // exclusive ends result[1] and result[3]. When nothing lies under the sphere, there are no
        // contacts.
        if (!heightfield.helper.getIndexOfPosition(localPoint, r, result)) {
            return 0;
        }

        CollisionDetector detector = narrowphase.collisionDetectors.get(Shape.POLYHEDRON | Shape.CAPSULE);
        int numContacts = 0;

        for (int i = result[0]; i < result[1]; i++) {
            for (int j = result[2]; j < result[3]; j++) {
                for (int k = 0; k < 2; k++) {
                    PolyhedronShape triangle = k == 0 ? heightfield.getLowerTriangleAt(i, j) : heightfield.getUpperTriangleAt(i, j);
                    // The triangle's tag is taken as its position in heightfield space. Moved into
                    // world space, it is the position passed to the detector.
                    Transform.pointToWorldSpace(xj, qj, (Vector3) triangle.getTag(), worldPoint);
                    if (xi.distanceTo(worldPoint) < r + triangle.boundingRadius) {
                        numContacts += detector.detectCollision(triangle, capsuleShape, worldPoint, xi, qj, qi, bj, bi);
                    }
                }
            }
        }

        return numContacts;
    }
}
