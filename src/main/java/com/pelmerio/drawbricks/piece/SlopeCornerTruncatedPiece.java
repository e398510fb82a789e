/*
 * Builds a corner slope with one corner cut, as the convex hull of eight points placed around the
 * origin. All four bottom corners are used but only three top ones; the fourth top corner, at (+x,
 * +z), is lowered to chapfer above the bottom, so the top slopes down toward it. Mirroring swaps
 * the x and z scale before updating the view with its existing config.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeCornerTruncatedPiece extends Piece {

    public SlopeCornerTruncatedPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        // The cut height is the bevel size for this width and height, but never more than the
        // depth.
        short chapfer = (short) Math.min(PieceHelper.getBevelSize(width, height), depth);

        float[] vertices = new float[]{
                /* 0 */  halfWidth, -halfHeight, halfDepth,
                /* 1 */  -halfWidth, -halfHeight, halfDepth,
                /* 2 */  -halfWidth, -halfHeight, -halfDepth,
                /* 3 */  halfWidth, -halfHeight, -halfDepth,
                /* 4 */  -halfWidth, halfHeight, halfDepth,
                /* 5 */  -halfWidth, halfHeight, -halfDepth,
                /* 6 */  halfWidth, halfHeight, -halfDepth,
                /* 7 */  halfWidth, -halfHeight + chapfer, halfDepth
        };

        // No centring is applied, since the points already span from minus to plus half of each
        // dimension.
        Geometry geometry = new QuickHull()
                .compute(vertices)
                .getGeometry();
        return geometry;
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 up, Vector3 forward, Vector3 normal) {
        forward.copy(Vector3.right);
        normal.copy(Vector3.left);

        Vector3 scale = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null;
        ContentValues config = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        if (scale != null) {
            float value = scale.x;
            scale.x = scale.z;
            scale.z = value;
        }
        pieceView.update(this, null, null, scale, config);
    }
}
