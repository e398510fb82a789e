package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: arch brick. A brick with a doorway from below: two columns columnWidth wide, a
 * bridge bridgeHeight high on top, and the doorway's upper corners rounded. cornerRadius is the
 * share of the largest possible rounding: 1 gives a round top, 0 square corners.
 */
public class ArchBrickPiece extends Piece {
    private float cornerRadius = 1;
    private short columnWidth = 32;
    private short bridgeHeight = 32;

    public ArchBrickPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        // The doorway makes the shape concave.
        colliderType = ColliderType.TRIMESH;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setColumnWidth(short columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setBridgeHeight(short bridgeHeight) {
        this.bridgeHeight = bridgeHeight;
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        // The doorway keeps at least 8 units each way.
        float openingHalfWidth = Math.max(4, halfWidth - columnWidth);
        float openingHeight = Math.max(8, height - bridgeHeight);
        float radius = cornerRadius * Math.min(openingHalfWidth, openingHeight);
        // The profile in x and y, with the bottom at y = 0.
        Shape shape = new Shape();
        shape.moveTo(-halfWidth, 0);
        shape.lineTo(-openingHalfWidth, 0);
        shape.arcTo(-openingHalfWidth, openingHeight, 0, openingHeight, radius);
        shape.arcTo(openingHalfWidth, openingHeight, openingHalfWidth, 0, radius);
        shape.lineTo(openingHalfWidth, 0);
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
        // Throws ClassCastException unless source is an ArchBrickPiece.
        ArchBrickPiece from = (ArchBrickPiece) source;
        cornerRadius = from.cornerRadius;
        columnWidth = from.columnWidth;
        bridgeHeight = from.bridgeHeight;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // Both columns and one unit of doorway; the bridge and one unit of doorway.
        return new Vector3(columnWidth * 2f / PieceHelper.SCALE + 1, bridgeHeight / (float) PieceHelper.SCALE + 1, 0.5f);
    }

    @Override
    public float getScaleStep() {
        return 1;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + cornerRadius + "-" + columnWidth + "-" + bridgeHeight;
    }
}
