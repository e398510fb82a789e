package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: arch. A brick with a half-elliptic opening from below, between two legs thickness
 * * 32 wide, under a top 8 units thick that carries the studs.
 */
public class ArchPiece extends Piece {
    private static final float KAPPA = 0.5523f;

    private byte thickness = 1;

    public ArchPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        // The opening makes the shape concave.
        colliderType = ColliderType.TRIMESH;
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        // The legs keep at least 4 units, and the opening at least 8.
        float legWidth = Math.max(4, Math.min(thickness * PieceHelper.SCALE, halfWidth - 4));
        float radiusX = halfWidth - legWidth;
        float radiusY = Math.max(4, height - 8);
        // The profile in x and y, with the bottom at y = 0; the opening is two Bézier quarters.
        Shape shape = new Shape();
        shape.moveTo(-halfWidth, 0);
        shape.lineTo(-radiusX, 0);
        shape.bezierCurveTo(-radiusX, KAPPA * radiusY, -KAPPA * radiusX, radiusY, 0, radiusY);
        shape.bezierCurveTo(KAPPA * radiusX, radiusY, radiusX, KAPPA * radiusY, radiusX, 0);
        shape.lineTo(halfWidth, 0);
        shape.lineTo(halfWidth, height);
        shape.lineTo(-halfWidth, height);
        shape.lineTo(-halfWidth, 0);
        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments / 2);
        geometry.uvs.clear();
        geometry = geometry.center().toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
        helper.mergeStudGeometry(geometry, width, height, depth);
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is an ArchPiece.
        ArchPiece from = (ArchPiece) source;
        thickness = from.thickness;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // Two legs and one unit of opening, e.g. thickness 1 gives 3.
        return new Vector3(thickness * 2 + 1, 1, 0.5f);
    }

    @Override
    public float getScaleStep() {
        return 1;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + thickness;
    }
}
