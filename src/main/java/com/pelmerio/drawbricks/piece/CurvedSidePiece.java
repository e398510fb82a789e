package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: curved slope with a rounded end. The curve goes down toward the front (+z) and the
 * right end (+x) rounds down the same way, as far as the front does. The mirrored piece has the
 * rounded end on the left.
 */
public class CurvedSidePiece extends CurvedPiece {

    public CurvedSidePiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * Where the flat top ends on the right: the end rounds over the same run as the front, but the
     * top keeps at least the strip's depth.
     */
    private float getTopEndX() {
        short topDepth = getTopDepth();
        return Math.max(-width / 2f + topDepth, width / 2f - (depth - topDepth));
    }

    @Override
    public Geometry createGeometry() {
        float xTop = getTopEndX();
        return finish(roundRightSide(createCurvedGeometry(), xTop), xTop);
    }

    @Override
    public Vector3 getMinScale() {
        return new Vector3(indentation + 1, 0.5f, indentation + 1);
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
