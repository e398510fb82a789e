/*
 * Builds a pointed slope as the convex hull of three parts: an 8-unit-tall back slab across the
 * full width, a top edge at yMax, and a short front edge at halfDepth. When middleSize is 0 the
 * front closes on the line x = 0. When middleSize is positive it is a band 32 units per middleSize
 * wide. taperRatio makes the top edge stop partway along the depth. The constructor fixes the
 * minimum scale, and copy and getName carry middleSize.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePointedPiece extends Piece {
    private byte middleSize = 0;

    public SlopePointedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(3, 1, 2);
    }

    public void setMiddleSize(byte middleSize) {
        this.middleSize = middleSize;
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        short xMax = halfWidth;
        short yMin = (short) -halfHeight;
        short yMax = halfHeight;
        short zMin = (short) -halfDepth;
        short xMin = (short) -halfWidth;
        // width must be nonzero because it divides here; width 96 gives 32 / 96, about 0.333.
        float taperRatio = (float) (width - 64) / width;
        short xMax2 = (short) (halfWidth - 32);
        // The top edge ends at this z: depth 64 and width 96 give 64 * 0.333 - 32, about -10.7,
        // short of the front edge at 32.
        float zMax = halfDepth * 2 * taperRatio - halfDepth;
        float[] vertices;

        if (middleSize > 0) {
            // The top band narrows by the same ratio: middleSize 2 and width 96 give 32 * 0.333,
            // about 10.7 at zMax, against 32 at zMin.
            float middleSizeOffset = middleSize * 16 * taperRatio;

            vertices = new float[]{
                    xMax, yMin, zMin,
                    xMin, yMin, zMin,
                    xMax, (short) (yMin + 8), zMin,
                    xMin, (short) (yMin + 8), zMin,
                    middleSize * 16, yMax, zMin,
                    middleSize * -16, yMax, zMin,
                    middleSizeOffset, yMax, zMax,
                    -middleSizeOffset, yMax, zMax,
                    middleSize * 16, yMin, halfDepth,
                    middleSize * -16, yMin, halfDepth,
                    middleSize * 16, (short) (yMin + 8), halfDepth,
                    middleSize * -16, (short) (yMin + 8), halfDepth
            };
        } else {
            // With no middle band, the top edge at zMin is inset by 32 on each side and the hull
            // closes at points on x = 0.
            vertices = new float[]{
                    xMax, yMin, zMin,
                    xMin, yMin, zMin,
                    xMax, (short) (yMin + 8), zMin,
                    xMin, (short) (yMin + 8), zMin,
                    xMax2, yMax, zMin,
                    (short) (xMin + 32), yMax, zMin,
                    0, yMax, zMax,
                    0, (short) (yMin + 8), halfDepth,
                    0, yMin, halfDepth
            };
        }

        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // middleSize changes the geometry and the name, so it is copied with the base fields.
        middleSize = ((SlopePointedPiece) source).middleSize;
        return this;
    }

    @Override
    public String getName() {
        // The default middleSize gives the suffix -0.
        return super.getName() + "-" + middleSize;
    }
}
