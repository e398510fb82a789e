/*
 * Builds a slope piece as the convex hull of 18 corner points taken from the piece's width, height
 * and depth and three settings. frontOffset is scaled by 32 and pushes the inner front edges away
 * from zMin, and each bevel flag adds 8 units. The setters only store values, so a change shows at
 * the next createGeometry call. copy and getName carry all three settings, so pieces that differ
 * in any of them get distinct names.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeFrontPiece extends Piece {
    private float frontOffset = 1;
    private boolean bevelStart = true;
    private boolean bevelEnd = true;

    public SlopeFrontPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    public void setFrontOffset(float frontOffset) {
        this.frontOffset = frontOffset;
    }

    public void setBevelStart(boolean bevelStart) {
        this.bevelStart = bevelStart;
    }

    public void setBevelEnd(boolean bevelEnd) {
        this.bevelEnd = bevelEnd;
    }

    @Override
    public Geometry createGeometry() {
        // The product is truncated to a short, so frontOffset 1 gives 32 and 0.5 gives 16.
        short offset = (short) (frontOffset * 32);
        int startBevel = bevelStart ? 8 : 0;
        int endBevel = bevelEnd ? 8 : 0;
        // Integer halving centers the box on the origin, and an odd size loses one unit: width 95
        // gives halfWidth 47.
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        short xMax = halfWidth;
        short yMin = (short) -halfHeight;
        short yMax = halfHeight;
        short zMin = (short) -halfDepth;
        short xMin = (short) -halfWidth;
        short zEndBevel = (short) (zMin + startBevel);
        // With frontOffset 1, both bevels on and depth 96, zMin is -48 and zEndBevel is -40, and
        // this value and the next two z values are -48 + 32 + 8 = -8.
        short zStartBevel = (short) (zMin + offset + (bevelStart ? endBevel : 0));
        short zEndFront = (short) (zMin + offset + (bevelStart ? endBevel : 0));
        short yStartBevel = (short) (yMin + 8);
        short zMinBevel = (short) (zMin + offset + (bevelStart ? endBevel : 0));
        short zMaxBevel = (short) (zMin + offset + (bevelStart ? endBevel : 0));
        short xMin2 = (short) (xMin + 32);
        short xMax2 = (short) (xMax - 32);
        short zMax = halfDepth;
        // Measured back from zMax: the same example gives 48 - 32 = 16, and with bevelEnd off and
        // bevelStart on it becomes 24.
        short zMinTop = (short) (halfDepth - offset + (bevelEnd ? 0 : startBevel));
        short zMaxTop = (short) (halfDepth - offset + (bevelEnd ? 0 : startBevel));

        float[] vertices = {
                xMax, yMin, zMin,
                xMin, yMin, zMin,
                xMax, yMax, zMin,
                xMin, yMax, zMin,
                xMax, yMin, zEndBevel,
                xMin, yMin, zEndBevel,
                xMax, yMax, zEndBevel,
                xMin, yMax, zEndBevel,
                xMax, yMin, zStartBevel,
                xMin, yMin, zEndFront,
                xMax, yStartBevel, zMinBevel,
                xMin, yStartBevel, zMaxBevel,
                xMax2, yMin, zMax,
                xMin2, yMin, zMax,
                xMax2, yStartBevel, zMax,
                xMin2, yStartBevel, zMax,
                xMax2, yMax, zMinTop,
                xMin2, yMax, zMaxTop
        };

        // QuickHull keeps only the outermost points, so the order of the list does not matter and
        // points that coincide or lie inside add no faces.
        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        // super.copy has already copied the base fields, and source must be a SlopeFrontPiece or
        // this cast throws ClassCastException.
        SlopeFrontPiece from = (SlopeFrontPiece) source;
        frontOffset = from.frontOffset;
        bevelStart = from.bevelStart;
        bevelEnd = from.bevelEnd;

        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // frontOffset 1 gives a minimum scale of (3, 1, 3).
        return new Vector3(3, 1, frontOffset * 2 + 1);
    }

    @Override
    public String getName() {
        // frontOffset is a float, so the default suffix reads -1.0-1-1.
        return super.getName() + "-" + frontOffset + "-" + (bevelStart ? 1 : 0) + "-" + (bevelEnd ? 1 : 0);
    }

}
