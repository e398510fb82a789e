package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: double wedge. The two halves of a slope wedge side by side: full width along the
 * back (-z), narrowing on both sides to a front edge middleSize * 32 wide (a point with 0).
 */
public class SlopeWedgeDoublePiece extends Piece {
    private byte middleSize = 1;

    public SlopeWedgeDoublePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setMiddleSize(byte middleSize) {
        this.middleSize = middleSize;
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        // As in SlopeWedgePiece: the back layer is a bevel deep, 4 on low pieces.
        short layerDepth = height <= 16 ? 4 : PieceHelper.getBevelSize(width, depth);
        float halfMiddle = Math.min(middleSize * PieceHelper.HALF_SCALE, halfWidth);
        float zLayer = -halfDepth + layerDepth;

        float[] vertices = {
                // The back layer, across the whole width.
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                halfWidth, halfHeight, -halfDepth,
                -halfWidth, -halfHeight, zLayer,
                halfWidth, -halfHeight, zLayer,
                -halfWidth, halfHeight, zLayer,
                halfWidth, halfHeight, zLayer,
                // The middle, along the whole depth.
                -halfMiddle, -halfHeight, halfDepth,
                halfMiddle, -halfHeight, halfDepth,
                -halfMiddle, halfHeight, halfDepth,
                halfMiddle, halfHeight, halfDepth
        };

        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a SlopeWedgeDoublePiece.
        SlopeWedgeDoublePiece from = (SlopeWedgeDoublePiece) source;
        middleSize = from.middleSize;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // At least one unit wider than the front edge, e.g. middleSize 1 gives 2.
        return new Vector3(middleSize + 1, 0.5f, 1);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + middleSize;
    }
}
