package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Appearance: curved slope. Full height at the back (-z), rounding down to an upright bevel at the
 * front (+z) along a quarter ellipse. With an indentation the top keeps a flat strip of
 * indentation * 32 with studs at the back.
 */
public class CurvedPiece extends Piece {
    /**
     * Control point distance of a cubic Bézier that follows a quarter circle.
     */
    private static final float KAPPA = 0.5523f;

    protected byte indentation = 0;

    public CurvedPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    /**
     * The depth of the flat strip at the back.
     */
    protected short getTopDepth() {
        return (short) Math.min(indentation * PieceHelper.SCALE, depth);
    }

    /**
     * The height of the upright face the curve ends on.
     */
    protected short getBevel() {
        return (short) Math.min(8, height / 2);
    }

    /**
     * Points of the curve from its top (x0, y0), where it leaves the flat top horizontally, down
     * to (x1, y1), where it meets the upright bevel vertically: segments + 1 points.
     */
    protected static ArrayList<Vector2> getCurvePoints(float x0, float y0, float x1, float y1, int segments) {
        ArrayList<Vector2> points = new ArrayList<>(segments + 1);
        float c1x = x0 + KAPPA * (x1 - x0);
        float c2y = y1 + KAPPA * (y0 - y1);
        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            float s = 1 - t;
            // Cubic Bézier with controls (c1x, y0) and (x1, c2y).
            float x = s * s * s * x0 + 3 * s * s * t * c1x + 3 * s * t * t * x1 + t * t * t * x1;
            float y = s * s * s * y0 + 3 * s * s * t * y0 + 3 * s * t * t * c2y + t * t * t * y1;
            points.add(new Vector2(x, y));
        }
        return points;
    }

    /**
     * The curved profile (depth across, height up) extruded along x, without studs.
     */
    protected Geometry createCurvedGeometry() {
        short topDepth = getTopDepth();
        short bevel = getBevel();
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(0, height);
        if (topDepth > 0) {
            shape.lineTo(topDepth, height);
        }
        ArrayList<Vector2> points = getCurvePoints(topDepth, height, depth, bevel, Math.max(2, helper.curveSegments / 2));
        for (int i = 1; i < points.size(); i++) {
            shape.lineTo(points.get(i).x, points.get(i).y);
        }
        if (bevel > 0) {
            shape.lineTo(depth, 0);
        }
        shape.lineTo(0, 0);
        Geometry geometry = new ShapeGeometry(shape, width, helper.curveSegments / 2);
        geometry.uvs.clear();
        // The profile is extruded along z; the quarter turn puts the profile's x along z, back at
        // -z, and the extrusion along x.
        return geometry.rotateY((float) (-Math.PI / 2)).center();
    }

    /**
     * Also rounds the right end (+x) down like the front: the piece is cut by the planes of the
     * same curve running across x, from xTop (where the flat top ends) to the right side. Each cut
     * is closed with a cap.
     */
    protected Geometry roundRightSide(Geometry geometry, float xTop) {
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        ArrayList<Vector2> points = getCurvePoints(xTop, halfHeight, halfWidth, -halfHeight + getBevel(),
                Math.max(2, helper.curveSegments / 2));
        for (int i = 0; i + 1 < points.size(); i++) {
            Vector2 a = points.get(i);
            Vector2 b = points.get(i + 1);
            // The normal of the segment that points into the piece (down and to the left).
            Vector3 normal = new Vector3(b.y - a.y, -(b.x - a.x), 0).normalize();
            geometry = GeometrySlicer.slice(geometry, new Plane(normal, new Vector3(a.x, a.y, 0)), true);
        }
        return geometry;
    }

    /**
     * Smooths the shading across the curve and adds the studs of the flat strip at the back,
     * which ends at xTop on the right.
     */
    protected Geometry finish(Geometry geometry, float xTop) {
        geometry = geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
        if (indentation > 0) {
            short topDepth = getTopDepth();
            float halfWidth = width / 2f;
            short studWidth = (short) (xTop + halfWidth);
            helper.mergeStudGeometry(geometry, studWidth, height, topDepth,
                    (int) (halfWidth - studWidth / 2f), depth / 2 - topDepth / 2);
        }
        return geometry;
    }

    @Override
    public Geometry createGeometry() {
        return finish(createCurvedGeometry(), width / 2f);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a CurvedPiece.
        CurvedPiece from = (CurvedPiece) source;
        indentation = from.indentation;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        return new Vector3(1, 0.5f, indentation + 1);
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
