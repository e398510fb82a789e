/*
 * Builds a plate-like slope as the convex hull of two parts: a full-width slab 8 units deep at the
 * back, and a narrower full-height face at the front edge whose half-width comes from frontSize.
 * The hull spans the two rectangles, so the sides taper from the full width at zMin + 8 to the
 * frontSize width at zMax. copy, getMinScale and getName all depend on frontSize.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePlatePiece extends Piece {
    private byte frontSize = 1;

    public SlopePlatePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    public byte getFrontSize() {
        return frontSize;
    }

    public void setFrontSize(byte frontSize) {
        this.frontSize = frontSize;
    }

    @Override
    public Geometry createGeometry() {
        // This uses integer math: frontSize 1 gives 16, so the front face runs from x -16 to 16,
        // and frontSize 2 gives 32.
        short offset = (short) (frontSize * 32 / 2);
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        short xMax = halfWidth;
        short yMin = (short) -halfHeight;
        short yMax = halfHeight;
        short zMin = (short) -halfDepth;
        short xMin = (short) -halfWidth;
        short zOffset = (short) (zMin + 8);
        short xMin2 = (short) -offset;
        short zMax = halfDepth;
        short xMax2 = offset;
        short yMin2 = (short) -halfHeight;
        short yMax2 = halfHeight;

        float[] vertices = {
                xMax, yMin, zMin,
                xMin, yMin, zMin,
                xMax, yMax, zMin,
                xMin, yMax, zMin,
                xMax, yMin, zOffset,
                xMin, yMin, zOffset,
                xMax, yMax, zOffset,
                xMin, yMax, zOffset,
                xMin2, yMin2, zMax,
                xMax2, yMin2, zMax,
                xMin2, yMax2, zMax,
                xMax2, yMax2, zMax
        };

        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        // source must be a SlopePlatePiece or the cast throws ClassCastException.
        SlopePlatePiece from = (SlopePlatePiece) source;
        frontSize = from.frontSize;

        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // frontSize 1 gives a minimum scale of (2, 0.5, 1).
        return new Vector3(frontSize + 1, 0.5f, 1);
    }

    @Override
    public String getName() {
        // The default frontSize gives the suffix -1.
        return super.getName() + "-" + frontSize;
    }
}
