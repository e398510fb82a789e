package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Appearance: outside corner of two curved slopes. High at the back left corner (-x, -z), it
 * rounds down toward the front (+z) and toward the right (+x), the two curves meeting along the
 * diagonal.
 */
public class CurvedCornerPiece extends CurvedPiece {

    public CurvedCornerPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        // The right end rounds over the whole width, from the back left corner.
        float xTop = Math.min(-width / 2f + getTopDepth(), width / 2f);
        return finish(roundRightSide(createCurvedGeometry(), xTop), xTop);
    }
}
