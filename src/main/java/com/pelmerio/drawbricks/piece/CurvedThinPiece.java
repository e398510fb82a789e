package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Appearance: thin curved panel. A band thickness * 32 thick that bends along a quarter ellipse
 * from the top of the back (-z) down to the bottom of the front (+z), hollow underneath.
 */
public class CurvedThinPiece extends Piece {
    private float thickness = 0.25f;

    public CurvedThinPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        // The hollow underside makes the shape concave.
        colliderType = ColliderType.TRIMESH;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    @Override
    public Geometry createGeometry() {
        // The band never takes more than half the piece.
        float size = Math.min(thickness * PieceHelper.SCALE, Math.min(depth, height) / 2f);
        int segments = Math.max(2, helper.curveSegments / 2);
        ArrayList<Vector2> outer = CurvedPiece.getCurvePoints(0, height, depth, 0, segments);
        ArrayList<Vector2> inner = CurvedPiece.getCurvePoints(0, height - size, depth - size, 0, segments);
        Shape shape = new Shape();
        shape.moveTo(0, height);
        for (int i = 1; i < outer.size(); i++) {
            shape.lineTo(outer.get(i).x, outer.get(i).y);
        }
        for (int i = inner.size() - 1; i >= 0; i--) {
            shape.lineTo(inner.get(i).x, inner.get(i).y);
        }
        shape.lineTo(0, height);
        Geometry geometry = new ShapeGeometry(shape, width, segments);
        geometry.uvs.clear();
        // As in CurvedPiece: the profile's x goes along z, back at -z, and the extrusion along x.
        return geometry.rotateY((float) (-Math.PI / 2)).center().toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a CurvedThinPiece.
        CurvedThinPiece from = (CurvedThinPiece) source;
        thickness = from.thickness;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // Room for the band and at least half a unit of curve.
        return new Vector3(0.5f, thickness + 0.5f, thickness + 0.5f);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + thickness;
    }
}
