package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: slope with a sloped side (a hip end). Like a slope, it goes down from the back (-z)
 * to the front (+z); its right end (+x) goes down the same way, so the flat strip at the back stops
 * short of that end. The mirrored piece has the sloped end on the left.
 */
public class SlopeSidePiece extends Piece {
    private byte indentation = 0;

    public SlopeSidePiece(PieceHelper helper) {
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

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        // The flat strip at the back: indentation * 32 with studs, else an 8-unit bevel.
        short topDepth = (short) Math.min(indentation > 0 ? indentation * PieceHelper.SCALE : 8, depth);
        short bevel = (short) Math.min(8, height / 2);
        // The end slopes as far as the front does, but keeps at least topDepth of flat top, e.g.
        // 96 wide and 64 deep with indentation 1: the strip ends at 48 - 32 = 16.
        float xTopEnd = Math.max(-halfWidth + topDepth, halfWidth - (depth - topDepth));
        float zTopEnd = -halfDepth + topDepth;
        float yBevel = -halfHeight + bevel;

        float[] vertices = {
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, halfDepth,
                halfWidth, -halfHeight, halfDepth,
                -halfWidth, yBevel, halfDepth,
                halfWidth, yBevel, halfDepth,
                halfWidth, yBevel, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                xTopEnd, halfHeight, -halfDepth,
                -halfWidth, halfHeight, zTopEnd,
                xTopEnd, halfHeight, zTopEnd
        };

        Geometry geometry = new QuickHull().compute(vertices).getGeometry();

        if (indentation > 0) {
            short studWidth = (short) (xTopEnd + halfWidth);
            helper.mergeStudGeometry(geometry, studWidth, height, topDepth,
                    (int) (halfWidth - studWidth / 2f), halfDepth - topDepth / 2);
        }
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a SlopeSidePiece.
        SlopeSidePiece from = (SlopeSidePiece) source;
        indentation = from.indentation;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        return new Vector3(indentation + 1, 1, indentation + 1);
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1f : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
