package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Appearance: perforated box. A brick with a round hole through its depth (along z) in the middle
 * of each 32 x 32 cell of its front, and studs on top.
 */
public class PerforatedBoxPiece extends Piece {
    private static final byte HOLE_RADIUS = 9;

    public PerforatedBoxPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    @Override
    public Geometry createGeometry() {
        Geometry box = new BoxGeometry(width, height, depth);
        box.uvs.clear();
        CSG csg = new CSG(box);
        int columns = Math.max(1, width / PieceHelper.SCALE);
        int rows = Math.max(1, height / PieceHelper.SCALE);
        // Hole centres: width 64 and height 32 give x = -16 and 16 at y = 0.
        float cellWidth = width / (float) columns;
        float cellHeight = height / (float) rows;
        float radius = Math.min(HOLE_RADIUS, Math.min(cellWidth, cellHeight) / 2 - 2);
        if (radius > 0) {
            Geometry holes = new Geometry();
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    // Longer than the depth, so each hole opens on both faces.
                    Geometry hole = new CylinderGeometry(radius, radius, depth + 2, helper.curveSegments)
                            .rotateX((float) (Math.PI / 2))
                            .translate(-width / 2f + cellWidth * (i + 0.5f), -height / 2f + cellHeight * (j + 0.5f), 0);
                    hole.uvs.clear();
                    holes.merge(hole);
                }
            }
            csg = csg.subtract(new CSG(holes));
        }
        Geometry geometry = csg.toGeometry();
        helper.mergeStudGeometry(geometry, width, height, depth);
        return geometry;
    }

    @Override
    public float getScaleStep() {
        return 1;
    }
}
