/*
 * Maps the sphere centre into heightfield space and asks the helper for the grid cell range that
 * the sphere radius covers. It then walks the lower and upper triangle of each cell in that range.
 * A triangle's world centre is computed from its Vector3 tag, and that centre is passed on as the
 * triangle's position. The scratch vectors and index array are reused between calls.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * Tests the sphere only against heightfield triangles near it. Each triangle goes to the
 * sphere-polyhedron detector.
 */
public class SphereHeightfieldCollisionDetector extends CollisionDetector {
    private final Vector3 localPoint = new Vector3();
    private final Vector3 worldPoint = new Vector3();
    private final int[] result = new int[4];

    public SphereHeightfieldCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public int detectCollision(Shape sphereShape, Shape heightfieldShape,
                               Vector3 xi, Vector3 xj, Quaternion qi, Quaternion qj,
                               Body bi, Body bj) {
        HeightfieldShape heightfield = (HeightfieldShape) heightfieldShape;

        // Convert sphere position to local in the heightfield
        float r = sphereShape.boundingRadius;
        // The heightfield pose (xj, qj) maps xi into the grid's frame, where the index lookup
        // works.
        Transform.pointToLocalSpace(xj, qj, xi, localPoint);

        // Get the index of the data points to test against
        boolean found = heightfield.helper.getIndexOfPosition(localPoint, r, result);
        // With no index range found, no triangle is visited and the count is zero.
        if (!found) {
            return 0;
        }

        // result holds min X, max X, min Y and max Y in that order. Both max bounds are exclusive
        // in the loops below.
        int iMinX = result[0];
        int iMaxX = result[1];
        int iMinY = result[2];
        int iMaxY = result[3];

        int numContacts = 0;

        // The key is the bitwise OR of the sphere and polyhedron flags, looked up once per call.
        CollisionDetector detector = narrowphase.collisionDetectors.get(Shape.SPHERE | Shape.POLYHEDRON);

        // Check all those triangles
        for (int i = iMinX; i < iMaxX; i++) {
            for (int j = iMinY; j < iMaxY; j++) {
                PolyhedronShape lowerTriangle = heightfield.getLowerTriangleAt(i, j);
                // The tag is cast to Vector3 and transformed as a point in heightfield space; any
                // other tag type throws ClassCastException.
                Transform.pointToWorldSpace(xj, qj, (Vector3) lowerTriangle.getTag(), worldPoint);
                float distance = xi.distanceTo(worldPoint);
                // Bounding spheres must overlap: a sphere of radius 0.5 and a triangle radius of 1
                // need centres less than 1.5 apart.
                if (distance < r + lowerTriangle.boundingRadius) {
                    // worldPoint stands in for xj, so the triangle is posed at its own centre with
                    // the heightfield rotation qj.
                    numContacts += detector.detectCollision(sphereShape, lowerTriangle, xi, worldPoint,
                            qi, qj, bi, bj);
                }

                PolyhedronShape upperTriangle = heightfield.getUpperTriangleAt(i, j);
                // worldPoint is overwritten only after the lower-triangle call has returned.
                Transform.pointToWorldSpace(xj, qj, (Vector3) upperTriangle.getTag(), worldPoint);
                distance = xi.distanceTo(worldPoint);
                if (distance < r + upperTriangle.boundingRadius) {
                    numContacts += detector.detectCollision(sphereShape, upperTriangle, xi, worldPoint,
                            qi, qj, bi, bj);
                }
            }
        }

        return numContacts;
    }
}
