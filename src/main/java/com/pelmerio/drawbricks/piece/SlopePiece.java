package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: slope piece. Full height at the back (-z), going down to the front (+z). The top
 * keeps a flat strip at the back: indentation * 32 deep with studs, or an 8-unit bevel
 * (bevelStart); the front keeps an 8-unit upright face (bevelEnd).
 */
public class SlopePiece extends Piece {
    private byte indentation = 0;
    private boolean bevelStart = true;
    private boolean bevelEnd = true;

    public SlopePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    public void setBevelStart(boolean bevelStart) {
        this.bevelStart = bevelStart;
    }

    public void setBevelEnd(boolean bevelEnd) {
        this.bevelEnd = bevelEnd;
    }

    /**
     * The depth of the flat strip at the back, never more than the piece: indentation 2 gives 64.
     */
    protected short getTopDepth() {
        int topDepth = indentation > 0 ? indentation * PieceHelper.SCALE : (bevelStart ? 8 : 0);
        return (short) Math.min(topDepth, depth);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        short topDepth = getTopDepth();
        // The front face is at most half the height, so a low slope still slopes.
        short frontHeight = (short) (bevelEnd ? Math.min(8, height / 2) : 0);
        float zTopEnd = -halfDepth + topDepth;
        float yFront = -halfHeight + frontHeight;

        float[] vertices = {
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                halfWidth, halfHeight, -halfDepth,
                -halfWidth, halfHeight, zTopEnd,
                halfWidth, halfHeight, zTopEnd,
                -halfWidth, yFront, halfDepth,
                halfWidth, yFront, halfDepth,
                -halfWidth, -halfHeight, halfDepth,
                halfWidth, -halfHeight, halfDepth
        };

        // The convex hull builds the faces; repeated points (no bevel) add none.
        Geometry geometry = new QuickHull().compute(vertices).getGeometry();

        if (indentation > 0) {
            // One row of studs per indentation step on the flat strip at the back.
            helper.mergeStudGeometry(geometry, width, height, topDepth, 0, halfDepth - topDepth / 2);
        }
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a SlopePiece.
        SlopePiece from = (SlopePiece) source;
        indentation = from.indentation;
        bevelStart = from.bevelStart;
        bevelEnd = from.bevelEnd;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // The slope needs at least one unit of depth in front of the studded strip.
        return new Vector3(1, 1, indentation + 1);
    }

    @Override
    public float getScaleStep() {
        // Studded slopes scale in whole steps, so the studs stay on the grid.
        return indentation > 0 ? 1f : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation + "-" + (bevelStart ? 1 : 0) + "-" + (bevelEnd ? 1 : 0);
    }
}
