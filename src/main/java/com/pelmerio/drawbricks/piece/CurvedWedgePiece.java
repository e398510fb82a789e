package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Appearance: curved wedge. Like a slope wedge it stands on the back (-z) and left (-x) edges, but
 * its third side is a quarter ellipse from the back right corner to the front left corner. The
 * side is upright; with a slope on the right side (type "curved-wedge-slope") it slopes down from
 * a smaller quarter ellipse on top to an upright bevel. With an indentation, studs stand on the
 * back and left strips, indentation * 32 wide.
 */
public class CurvedWedgePiece extends Piece {
    private byte indentation = 0;
    private boolean useSlopePieceOnRightSide = false;

    public CurvedWedgePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    public void setUseSlopePieceOnRightSide(boolean useSlopePieceOnRightSide) {
        this.useSlopePieceOnRightSide = useSlopePieceOnRightSide;
    }

    /**
     * How far the sloped side reaches in from the rim on top: half the smaller side, else 0.
     */
    private float getSlopeRun() {
        return useSlopePieceOnRightSide ? Math.min(width, depth) / 2f : 0;
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        float halfDepth = depth / 2f;
        float run = getSlopeRun();
        float bevel = Math.min(8, height / 2f);
        int segments = Math.max(2, helper.curveSegments);

        FloatList vertices = new FloatList(-halfWidth, -halfHeight, -halfDepth, -halfWidth, halfHeight, -halfDepth);
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI / 2 * i / segments;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float x = -halfWidth + cos * width;
            float z = -halfDepth + sin * depth;
            vertices.addAll(x, -halfHeight, z);
            if (run > 0) {
                vertices.addAll(x, -halfHeight + bevel, z);
                vertices.addAll(-halfWidth + cos * (width - run), halfHeight, -halfDepth + sin * (depth - run));
            } else {
                vertices.addAll(x, halfHeight, z);
            }
        }
        Geometry geometry = new QuickHull().compute(vertices.toArray()).getGeometry().toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);

        if (indentation > 0) {
            short strip = (short) (indentation * PieceHelper.SCALE);
            // A stud for each grid cell of the back and left strips that lies wholly on the top.
            for (float cx = -halfWidth + PieceHelper.HALF_SCALE; cx < halfWidth; cx += PieceHelper.SCALE) {
                for (float cz = -halfDepth + PieceHelper.HALF_SCALE; cz < halfDepth; cz += PieceHelper.SCALE) {
                    boolean onStrip = cx < -halfWidth + strip || cz < -halfDepth + strip;
                    if (onStrip && isOnTop(cx + PieceHelper.HALF_SCALE, cz + PieceHelper.HALF_SCALE)) {
                        helper.mergeStudGeometry(geometry, (short) PieceHelper.SCALE, height, (short) PieceHelper.SCALE, (int) -cx, (int) -cz);
                    }
                }
            }
        }
        return geometry;
    }

    /**
     * Whether the point lies inside the quarter ellipse of the top face.
     */
    private boolean isOnTop(float x, float z) {
        float run = getSlopeRun();
        float u = (x + width / 2f) / (width - run);
        float v = (z + depth / 2f) / (depth - run);
        return u * u + v * v <= 1.0001f;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a CurvedWedgePiece.
        CurvedWedgePiece from = (CurvedWedgePiece) source;
        indentation = from.indentation;
        useSlopePieceOnRightSide = from.useSlopePieceOnRightSide;
        return this;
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
