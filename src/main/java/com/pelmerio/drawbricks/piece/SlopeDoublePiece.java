package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: double slope (a roof ridge). A flat ridge runs along z in the middle of the top and
 * the piece slopes down to both sides (-x and +x), ending in an upright bevel.
 */
public class SlopeDoublePiece extends Piece {

    public SlopeDoublePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        minScale = new Vector3(2, 1, 1);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        // The ridge is as wide as the side bevels are high: 8, or 4 on pieces under one unit.
        short bevel = PieceHelper.getBevelSize(width, height);
        float halfRidge = bevel / 2f;
        float yBevel = -halfHeight + bevel;

        float[] vertices = {
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, halfDepth,
                halfWidth, -halfHeight, halfDepth,
                -halfWidth, yBevel, -halfDepth,
                halfWidth, yBevel, -halfDepth,
                -halfWidth, yBevel, halfDepth,
                halfWidth, yBevel, halfDepth,
                -halfRidge, halfHeight, -halfDepth,
                halfRidge, halfHeight, -halfDepth,
                -halfRidge, halfHeight, halfDepth,
                halfRidge, halfHeight, halfDepth
        };

        return new QuickHull().compute(vertices).getGeometry();
    }
}
