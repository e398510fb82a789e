/*
 * Builds a tapering slope as the convex hull of a full back face at zMin and a low front face at
 * zMax that is 8 units tall and inset by 32 on each side. The constructor sets a polyhedron
 * collider, non-uniform scaling and a minimum scale of (3, 1, 2).
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeTaperPiece extends Piece {
    public SlopeTaperPiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(3, 1, 2);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        float xMax = halfWidth;
        float yMin = -halfHeight;
        float zMin = -halfDepth;
        float xMin = -halfWidth;
        float yMax = halfHeight;
        float zMax = halfDepth;
        float yMinOffset = yMin + 8;
        // Width 96 gives a front face from x -16 to 16; sizes are halved in integer math before
        // widening to float, so width 95 still gives halfWidth 47.
        float xMaxOffset = halfWidth - 32;
        float xMinOffset = -halfWidth + 32;

        float[] vertices = {
                xMax, yMin, zMin,
                xMin, yMin, zMin,
                xMax, yMax, zMin,
                xMin, yMax, zMin,
                xMaxOffset, yMin, zMax,
                xMinOffset, yMin, zMax,
                xMaxOffset, yMinOffset, zMax,
                xMinOffset, yMinOffset, zMax
        };

        return new QuickHull().compute(vertices).getGeometry();
    }
}
