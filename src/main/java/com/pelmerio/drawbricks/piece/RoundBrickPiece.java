/*
 * Builds a round brick as a cylinder sized by the larger of width and depth, topped by a small
 * stud with only a top cap; it scales uniformly in X and Z and collides as a cylinder.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.CylinderGeometry.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class RoundBrickPiece extends Piece {

    public RoundBrickPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
        scaleMode = ScaleMode.XZ_UNIFORM;
        minScale = new Vector3(1, 0.5f, 1);
        maxScale = new Vector3(2f);
        colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry createGeometry() {
        int radius = Math.max(width, depth) / 2;
        // e.g. width and depth of 32 give a radius of 16 and a stud radius of 10, while anything
        // wider than 32 gets a stud radius of 15.
        float smallRadius = Math.max(width, depth) <= 32 ? 10 : 15;
        Geometry geometry = new CylinderGeometry(radius, radius, height, helper.curveSegments);
        // The 8-high stud is moved up by half the body height plus 4.
        geometry.merge(new CylinderGeometry(smallRadius, 8, helper.curveSegments, CapFill.TOP).translateY(height / 2 + 4));
        geometry.uvs.clear();
        return geometry;
    }
}
