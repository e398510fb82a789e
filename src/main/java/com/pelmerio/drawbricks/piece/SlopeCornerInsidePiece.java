package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: inside corner of two slopes. It is high along the back (-z) and the left (-x) edges
 * and goes down toward the front right corner, the two slopes meeting in a valley.
 */
public class SlopeCornerInsidePiece extends Piece {
    private byte indentation = 0;

    public SlopeCornerInsidePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        // The valley makes the shape concave, so it cannot be one convex hull.
        colliderType = ColliderType.TRIMESH;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfDepth = (short) (depth / 2);
        short topDepth = (short) Math.min(indentation > 0 ? indentation * PieceHelper.SCALE : 8,
                Math.min(width, depth));

        boolean enableStud = helper.enableStud;
        helper.enableStud = false;
        SlopePiece slope = new SlopePiece(helper);
        slope.setIndentation(indentation);
        // Going down toward +z, across the whole width.
        slope.setDimension(width, height, depth);
        Geometry alongZ = slope.createGeometry();
        // Going down toward +x: built across the depth, then turned a quarter about Y.
        slope.setDimension(depth, height, width);
        Geometry alongX = slope.createGeometry().rotateY((float) (Math.PI / 2));
        helper.enableStud = enableStud;

        Geometry geometry = joinInsideCorner(alongZ, alongX,
                -halfWidth + topDepth, -halfDepth + topDepth, halfWidth, halfDepth);

        if (indentation > 0) {
            // Studs on the back strip, then on the left strip in front of it.
            helper.mergeStudGeometry(geometry, width, height, topDepth, 0, halfDepth - topDepth / 2);
            if (depth > topDepth) {
                helper.mergeStudGeometry(geometry, topDepth, height, (short) (depth - topDepth),
                        halfWidth - topDepth / 2, -topDepth / 2);
            }
        }
        return geometry;
    }

    /**
     * Joins a piece going down toward +z with one going down toward +x into an inside corner. Each
     * keeps the side of the valley where it is the higher one; the valley runs from the corner of
     * the two flat strips (xTop, zTop) to the front right corner (xMax, zMax).
     */
    static Geometry joinInsideCorner(Geometry alongZ, Geometry alongX, float xTop, float zTop, float xMax, float zMax) {
        // Horizontal normal of the vertical valley plane, toward the side where alongZ is higher.
        Vector3 normal = new Vector3(zMax - zTop, 0, -(xMax - xTop)).normalize();
        Vector3 point = new Vector3(xTop, 0, zTop);
        Geometry geometry = GeometrySlicer.slice(alongZ, new Plane(normal, point));
        geometry.merge(GeometrySlicer.slice(alongX, new Plane(normal.clone().negate(), point)));
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a SlopeCornerInsidePiece.
        SlopeCornerInsidePiece from = (SlopeCornerInsidePiece) source;
        indentation = from.indentation;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        return new Vector3(indentation + 1, 1, indentation + 1);
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1f : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }
}
