package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.LatheGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * Appearance: nose cone. A rounded point along z: a flat elliptic base, width by height, at the
 * back (-z), rounding to the tip at the front (+z) like half an ellipsoid.
 */
public class NoseConePiece extends Piece {

    public NoseConePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        int segments = Math.max(2, helper.curveSegments / 2);
        // A unit profile from the middle of the base out to the rim, then round to the tip.
        ArrayList<Vector2> points = new ArrayList<>();
        points.add(new Vector2(0, 0));
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI / 2 * i / segments;
            points.add(new Vector2((float) Math.cos(angle), (float) Math.sin(angle)));
        }
        // A multiple of 4 turns puts vertices on the rim's widest points.
        int turns = Math.max(4, helper.curveSegments / 4 * 4);
        Geometry geometry = new LatheGeometry(points, turns);
        geometry.uvs.clear();
        // The lathe's axis is y; the quarter turn about X points the tip to +z.
        geometry.rotateX((float) (Math.PI / 2))
                .scale(width / 2f, height / 2f, depth)
                .translateZ(-depth / 2f);
        return geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
    }
}
