/*
 * Builds an inverted double slope. It takes a SlopeDoublePiece geometry 32 deep, pushes its back
 * upper vertices further back by depth minus 32, and shifts the result along z. For example, a
 * depth of 96 moves those vertices back by 64 and shifts by 32. Depth is first raised to at least
 * 64, which also changes this piece's own field.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeDoubleInvertedPiece extends Piece {

    public SlopeDoubleInvertedPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.TRIMESH;
        minScale = new Vector3(2, 1, 2);
        maxScale = new Vector3(24);
    }

    @Override
    public Geometry createGeometry() {
        this.depth = (short) Math.max(64, this.depth);

        SlopeDoublePiece piece = new SlopeDoublePiece(helper);
        piece.setDimension(width, height, (short) 32);

        Geometry geometry = piece.createGeometry();

        int count = geometry.vertices.count();
        for (int i = 0; i < count; i++) {
            float y = geometry.vertices.getY(i);
            float z = geometry.vertices.getZ(i);

            // The small thresholds keep vertices on the z = 0 or y = 0 planes in place.
            if (z < -1e-05F && y > 1e-05F) {
                float d = depth - 32;
                geometry.vertices.setZ(i, z - d);
            }
        }

        return geometry.
                translateZ(depth / 2 - 16)
                .computeVertexNormals();
    }
}
