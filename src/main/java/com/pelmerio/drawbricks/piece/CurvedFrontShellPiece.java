package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: the shell of a curved front piece. The same rounded outside, hollowed out to a
 * wall 8 units thick and open at the bottom and the back.
 */
public class CurvedFrontShellPiece extends Piece {
    private static final byte WALL = 8;

    public CurvedFrontShellPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        // Hollow, so not convex.
        colliderType = ColliderType.TRIMESH;
        minScale = new Vector3(3, 2, 3);
    }

    @Override
    public Geometry createGeometry() {
        CurvedFrontPiece outer = new CurvedFrontPiece(helper);
        outer.setDimension(width, height, depth);
        // The inside: a wall thinner on each side, on top and at the front, and reaching one unit
        // past the bottom and the back so that both stay open.
        CurvedFrontPiece inner = new CurvedFrontPiece(helper);
        inner.setDimension((short) (width - WALL * 2), (short) (height - WALL + 1), (short) (depth - WALL + 1));
        Geometry innerGeometry = inner.createGeometry().translate(0, -(WALL + 1) / 2f, -(WALL + 1) / 2f);
        Geometry geometry = new CSG(outer.createGeometry()).subtract(new CSG(innerGeometry)).toGeometry();
        return geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
    }
}
