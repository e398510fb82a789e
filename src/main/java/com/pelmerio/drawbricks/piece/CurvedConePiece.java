package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * Appearance: curved cone, a rounded outside corner. The curved slope profile is turned a quarter
 * round the upright back left edge (-x, -z), so the piece is a quarter of a dome whose round side
 * faces the front right.
 */
public class CurvedConePiece extends CurvedPiece {

    public CurvedConePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        float halfDepth = depth / 2f;
        int segments = Math.max(2, helper.curveSegments / 2);
        // The profile with x as the fraction of the radius, from the axis (0) to the rim (1).
        ArrayList<Vector2> profile = getCurvePoints(0, halfHeight, 1, -halfHeight + getBevel(), segments);
        FloatList vertices = new FloatList(-halfWidth, -halfHeight, -halfDepth);
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI / 2 * i / segments;
            // The radius reaches the full width along x and the full depth along z.
            float cos = (float) Math.cos(angle) * width;
            float sin = (float) Math.sin(angle) * depth;
            for (Vector2 point : profile) {
                vertices.addAll(-halfWidth + point.x * cos, point.y, -halfDepth + point.x * sin);
            }
            vertices.addAll(-halfWidth + cos, -halfHeight, -halfDepth + sin);
        }
        // The hull closes the flat back, left and bottom faces; merging smooths the round side.
        return new QuickHull().compute(vertices.toArray()).getGeometry().toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
    }
}
