/*
 * Builds a profile of two arcs that meet at the top centre, closes it along the base, and extrudes
 * it through depth using half the helper's curve segments. UVs are cleared, and the result is
 * centred and its vertices merged by angle.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: curved double corner piece.
 */
public class CurvedDoublePiece extends Piece {
    public CurvedDoublePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        minScale = new Vector3(1, 1, 0.5f);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        // When half the width equals the height, the radius is the height, otherwise the smaller
        // half: width 128 with height 64 gives 64, and width 128 with height 128 also gives 64.
        short radius = halfWidth == height ? height : (short) Math.min(halfWidth, halfHeight);
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.arcTo(0, height, halfWidth, height, radius);
        shape.arcTo(width, height, width, 0, radius);
        shape.lineTo(width, 0);
        shape.lineTo(0, 0);
        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments / 2);
        geometry.uvs.clear();
        return geometry.center().toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
    }
}
