/*
 * Builds a pyramid as the convex hull of the eight corners of an 8-unit-tall base slab over the
 * whole footprint plus a 4 by 4 square at yMax centered on the vertical axis. The constructor sets
 * a polyhedron collider, non-uniform scaling and the minimum scale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePyramidPiece extends Piece {
    public SlopePyramidPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(1);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        short xMin = (short) -halfWidth;
        short yMin = (short) -halfHeight;
        short zMin = (short) -halfDepth;
        short xMax = halfWidth;
        short zMax = halfDepth;
        short yMax = halfHeight;

        // The apex square stays at ±2 whatever the size, so only the base and the height follow
        // the piece's dimensions.
        float[] vertices = {
                xMin, yMin, zMin,
                xMin, yMin, zMax,
                xMax, yMin, zMax,
                xMax, yMin, zMin,
                xMin, (short) (yMin + 8), zMin,
                xMin, (short) (yMin + 8), zMax,
                xMax, (short) (yMin + 8), zMax,
                xMax, (short) (yMin + 8), zMin,
                -2, yMax, -2,
                -2, yMax, 2,
                2, yMax, 2,
                2, yMax, -2
        };

        return new QuickHull().compute(vertices).getGeometry();
    }
}
