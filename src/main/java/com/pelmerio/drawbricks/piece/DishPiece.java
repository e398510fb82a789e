/*
 * Builds a dish by turning a profile around the Y axis: a flat centre 3.75 wide, a quadratic curve
 * up to the rim at height - 4, then a vertical rim closed back to the axis. The result is flipped
 * upside down and centred, and at high detail a small cylinder is merged on. Scale stays equal in
 * X and Z, between 2x0.5x2 and 4x1x4.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.LatheGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Appearance: dish piece.
 */
public class DishPiece extends Piece {
    public DishPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.XZ_UNIFORM;
        minScale = new Vector3(2, 0.5f, 2);
        maxScale = new Vector3(4, 1, 4);
    }

    @Override
    public Geometry createGeometry() {
        // The radius is never below 32; width 128 gives 64.
        int radius = Math.max(32, Math.max(width, depth) / 2);
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(3.75f, 0);
        Vector2 controlPoint = QuadraticBezierCurve.getSmoothControlPoint(3.75f, 0, radius, height - 4);
        shape.quadraticCurveTo(controlPoint.x, controlPoint.y, radius, height - 4);
        shape.lineTo(radius, height);
        shape.lineTo(0, height);
        // At 6 curve segments or fewer the profile is sampled with only 2 points per curve and no
        // cylinder is added.
        boolean lowMode = helper.curveSegments <= 6;
        ArrayList<Vector2> points = shape.getPoints(lowMode ? 2 : (int) helper.curveSegments);
        Geometry geometry = new LatheGeometry(points, helper.curveSegments).mergeVertices(PieceHelper.MERGE_ANGLE);
        geometry.uvs.clear();
        geometry.rotateX((float) Math.PI).center();
        // With height 32 the cylinder is moved up to y = 19.
        float ofsY = height / 2 + 3;
        if (!lowMode)
            return geometry.merge(new CylinderGeometry(7.5f, 6, helper.curveSegments, CapFill.TOP).translateY(ofsY));
        return geometry;
    }
}
