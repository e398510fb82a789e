package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * Appearance: wing plate. Its root runs along the left edge (-x) over the whole depth, its
 * trailing edge along the back (-z), and its leading edge goes from the front of the root (+z) to
 * the tip at the back right, straight (shapeIndex 1), to a tip a quarter of the depth long (2) or
 * rounded outward (3). Studs stand on the grid cells that lie wholly on the plate. The mirrored
 * piece is the other wing.
 */
public class WingPiece extends Piece {
    private byte shapeIndex = 1;

    public WingPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setShapeIndex(byte shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    /**
     * The outline seen from above, as (x, z) points in order.
     */
    private ArrayList<Vector2> getOutline() {
        float halfWidth = width / 2f;
        float halfDepth = depth / 2f;
        ArrayList<Vector2> outline = new ArrayList<>();
        outline.add(new Vector2(-halfWidth, -halfDepth));
        outline.add(new Vector2(halfWidth, -halfDepth));
        switch (shapeIndex) {
            case 2:
                outline.add(new Vector2(halfWidth, -halfDepth + depth / 4f));
                break;
            case 3: {
                // A quarter ellipse round the back left corner, from the tip to the root.
                int segments = Math.max(2, helper.curveSegments / 2);
                for (int i = 1; i < segments; i++) {
                    double angle = Math.PI / 2 * i / segments;
                    outline.add(new Vector2(-halfWidth + (float) Math.cos(angle) * width,
                            -halfDepth + (float) Math.sin(angle) * depth));
                }
                break;
            }
        }
        outline.add(new Vector2(-halfWidth, halfDepth));
        return outline;
    }

    @Override
    public Geometry createGeometry() {
        ArrayList<Vector2> outline = getOutline();
        // Drawn with y = -z, then laid flat by the quarter turn about X, which extrudes it upward.
        Shape shape = new Shape();
        shape.moveTo(outline.get(0).x, -outline.get(0).y);
        for (int i = 1; i < outline.size(); i++) {
            shape.lineTo(outline.get(i).x, -outline.get(i).y);
        }
        shape.lineTo(outline.get(0).x, -outline.get(0).y);
        Geometry geometry = new ShapeGeometry(shape, height, helper.curveSegments);
        geometry.uvs.clear();
        geometry = geometry.rotateX((float) (-Math.PI / 2)).center();

        float halfWidth = width / 2f;
        float halfDepth = depth / 2f;
        for (float x = -halfWidth; x + PieceHelper.SCALE <= halfWidth; x += PieceHelper.SCALE) {
            for (float z = -halfDepth; z + PieceHelper.SCALE <= halfDepth; z += PieceHelper.SCALE) {
                if (contains(outline, x, z) && contains(outline, x + PieceHelper.SCALE, z)
                        && contains(outline, x, z + PieceHelper.SCALE)
                        && contains(outline, x + PieceHelper.SCALE, z + PieceHelper.SCALE)) {
                    helper.mergeStudGeometry(geometry, (short) PieceHelper.SCALE, height, (short) PieceHelper.SCALE,
                            (int) -(x + PieceHelper.HALF_SCALE), (int) -(z + PieceHelper.HALF_SCALE));
                }
            }
        }
        return geometry;
    }

    /**
     * Whether the point lies inside the convex outline or on its edge.
     */
    private static boolean contains(ArrayList<Vector2> outline, float x, float z) {
        float sign = 0;
        for (int i = 0; i < outline.size(); i++) {
            Vector2 a = outline.get(i);
            Vector2 b = outline.get((i + 1) % outline.size());
            float cross = (b.x - a.x) * (z - a.y) - (b.y - a.y) * (x - a.x);
            if (Math.abs(cross) < 1e-3f) continue;
            if (sign == 0) sign = Math.signum(cross);
            else if (Math.signum(cross) != sign) return false;
        }
        return true;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a WingPiece.
        WingPiece from = (WingPiece) source;
        shapeIndex = from.shapeIndex;
        return this;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + shapeIndex;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
