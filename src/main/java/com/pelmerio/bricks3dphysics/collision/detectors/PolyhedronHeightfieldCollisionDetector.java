package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * Tests the polyhedron only against heightfield triangles near its bounding sphere. Each triangle
 * goes to the polyhedron-polyhedron detector.
 */
public class PolyhedronHeightfieldCollisionDetector extends SphereHeightfieldCollisionDetector {
    public PolyhedronHeightfieldCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase, Shape.POLYHEDRON);
    }
}
