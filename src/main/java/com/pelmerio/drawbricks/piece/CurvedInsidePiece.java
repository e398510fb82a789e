package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Appearance: inside corner of two curved slopes. High along the back (-z) and left (-x) edges,
 * it rounds down toward the front right corner, the two curves meeting in a valley.
 */
public class CurvedInsidePiece extends CurvedPiece {

    public CurvedInsidePiece(PieceHelper helper) {
        super(helper);
        // The valley makes the shape concave.
        colliderType = ColliderType.TRIMESH;
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        float halfDepth = depth / 2f;
        Geometry alongZ = createCurvedGeometry();
        // The same curve going down toward +x: built across the depth, then turned a quarter.
        CurvedPiece curve = new CurvedPiece(helper);
        curve.setIndentation(indentation);
        curve.setDimension(depth, height, width);
        Geometry alongX = curve.createCurvedGeometry().rotateY((float) (Math.PI / 2));
        short topDepth = getTopDepth();
        Geometry geometry = SlopeCornerInsidePiece.joinInsideCorner(alongZ, alongX,
                -halfWidth + topDepth, -halfDepth + topDepth, halfWidth, halfDepth);
        geometry = geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
        if (indentation > 0) {
            helper.mergeStudGeometry(geometry, width, height, topDepth, 0, depth / 2 - topDepth / 2);
            if (depth > topDepth) {
                helper.mergeStudGeometry(geometry, topDepth, height, (short) (depth - topDepth),
                        width / 2 - topDepth / 2, -topDepth / 2);
            }
        }
        return geometry;
    }
}
