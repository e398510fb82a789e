/*
 * Builds a block whose right and left sides curve from the top back band down to the front base,
 * as the convex hull of fixed corner points plus sampled Bézier points. The offsets and bevel
 * flag, set through setters before createGeometry, move where the curves start and end; copy
 * carries them over, getName appends them so each configuration gets its own name, and getMinScale
 * grows with frontOffset.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Appearance: curved front piece.
 */
public class CurvedFrontPiece extends Piece {
    /**
     * Offsets are in grid units; createGeometry multiplies each by 32, so 1 moves a curve end 32
     * units inward.
     */
    private float frontOffset = 1;
    private float sideOffset = 1;
    private float topOffset = 1;
    /**
     * When true, the top and front ends of the curves move 8 units outward (bevelSize).
     */
    private boolean bevelEnd = true;

    public CurvedFrontPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    public void setSideOffset(float offsetAmount) {
        this.sideOffset = offsetAmount;
    }

    public void setTopOffset(float offsetAmount) {
        this.topOffset = offsetAmount;
    }

    public void setFrontOffset(float offsetAmount) {
        this.frontOffset = offsetAmount;
    }

    public void setBevelEnd(boolean bevelEnd) {
        this.bevelEnd = bevelEnd;
    }

    /**
     * Samples a quadratic Bézier between the two points, with the control point from
     * getSmoothControlPoint relative to Vector3.right, and flattens the samples into consecutive
     * x, y, z triples for appending to the hull cloud.
     */
    private float[] getCurvePoints(float startX, float startY, float startZ, float endX, float endY, float endZ) {
        Vector3 mid = QuadraticBezierCurve3.getSmoothControlPoint(startX, startY, startZ, endX, endY, endZ, Vector3.right);
        QuadraticBezierCurve3 curve = new QuadraticBezierCurve3(new Vector3(startX, startY, startZ), mid, new Vector3(endX, endY, endZ));
        ArrayList<Vector3> vertices = curve.getPoints(helper.curveSegments);
        float[] result = new float[vertices.size() * 3];
        for (int i = 0; i < vertices.size(); i++) {
            vertices.get(i).toArray(result, i * 3);
        }
        return result;
    }

    @Override
    public Geometry createGeometry() {
        short sideOffsetSize = (short) (sideOffset * 32);
        short topOffsetSize = (short) (topOffset * 32);
        short frontOffsetSize = (short) (frontOffset * 32);
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        short bevelSize = (short) (bevelEnd ? 8 : 0);
        // Twenty points in groups of four: the back base and 8 above it, the top back band lowered
        // by topOffsetSize, the top band inset by sideOffsetSize, the front lowered ends pulled
        // back by frontOffsetSize, and the front face inset sideways; with width 128 and
        // sideOffset 1, the inset x is ±32.
        float[] position = new float[]{
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight + 8, -halfDepth,
                -halfWidth, -halfHeight + 8, -halfDepth,
                halfWidth, halfHeight - topOffsetSize + bevelSize, -halfDepth,
                -halfWidth, halfHeight - topOffsetSize + bevelSize, -halfDepth,
                halfWidth, halfHeight - topOffsetSize + bevelSize, -halfDepth + 32,
                -halfWidth, halfHeight - topOffsetSize + bevelSize, -halfDepth + 32,
                halfWidth - sideOffsetSize, halfHeight, -halfDepth,
                -halfWidth + sideOffsetSize, halfHeight, -halfDepth,
                halfWidth - sideOffsetSize, halfHeight, -halfDepth + 32,
                -halfWidth + sideOffsetSize, halfHeight, -halfDepth + 32,
                halfWidth, -halfHeight + 8, halfDepth - frontOffsetSize + bevelSize,
                -halfWidth, -halfHeight + 8, halfDepth - frontOffsetSize + bevelSize,
                halfWidth, -halfHeight, halfDepth - frontOffsetSize + bevelSize,
                -halfWidth, -halfHeight, halfDepth - frontOffsetSize + bevelSize,
                halfWidth - sideOffsetSize, -halfHeight + 8, halfDepth,
                -halfWidth + sideOffsetSize, -halfHeight + 8, halfDepth,
                halfWidth - sideOffsetSize, -halfHeight, halfDepth,
                -halfWidth + sideOffsetSize, -halfHeight, halfDepth
        };
        // Offsets 30 and 48 are points 10 and 17 in the list, so this curve joins the inset right
        // top band to the inset right front at base height plus 8.
        position = ArrayUtils.addAll(position, getCurvePoints(position[30], position[31], position[32], position[48], position[49], position[50]));
        // Points 11 and 18: the same inset curve on the left side.
        position = ArrayUtils.addAll(position, getCurvePoints(position[33], position[34], position[35], position[51], position[52], position[53]));
        // Points 6 and 13: the outer right-side curve from the lowered top band to the pulled-back
        // front.
        position = ArrayUtils.addAll(position, getCurvePoints(position[18], position[19], position[20], position[36], position[37], position[38]));
        // Points 7 and 14: the outer curve on the left side.
        position = ArrayUtils.addAll(position, getCurvePoints(position[21], position[22], position[23], position[39], position[40], position[41]));
        QuickHull quickHull = new QuickHull();
        // Only the hull of the cloud is kept, so any point lying inside it does not shape the
        // surface.
        quickHull.compute(position);
        Geometry geometry = quickHull.getGeometry(false);
        return geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE, getClipPlanes());
    }

    /**
     * Planes sit at base height plus 8, at the back plus 32, at x = ±(halfWidth - 32) and at x =
     * ±halfWidth; these are handed to mergeVertices, and subclasses may override them.
     */
    protected Plane[] getClipPlanes() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        return new Plane[]{
                new Plane(Vector3.up, new Vector3(0, -halfHeight + 8, 0)),
                new Plane(Vector3.forward, new Vector3(0, 0, -halfDepth + 32)),
                new Plane(Vector3.right, new Vector3(halfWidth - 32, 0, 0)),
                new Plane(Vector3.right, new Vector3(-halfWidth + 32, 0, 0)),
                new Plane(Vector3.right, new Vector3(halfWidth, 0, 0)),
                new Plane(Vector3.right, new Vector3(-halfWidth, 0, 0)),
        };
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // The cast throws ClassCastException if source is another Piece type.
        CurvedFrontPiece other = (CurvedFrontPiece) source;
        sideOffset = other.sideOffset;
        topOffset = other.topOffset;
        frontOffset = other.frontOffset;
        bevelEnd = other.bevelEnd;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // The minimum depth is 1 + 2 * frontOffset, so the default frontOffset of 1 gives 3.
        return new Vector3(3, 2, 1 + frontOffset * 2);
    }

    @Override
    public String getName() {
        // With the defaults the suffix is "-1.0-1.0-1.0-1", because the floats print with a
        // decimal part.
        return super.getName() + "-" + sideOffset + "-" + topOffset + "-" + frontOffset + "-" + (bevelEnd ? 1 : 0);
    }
}
