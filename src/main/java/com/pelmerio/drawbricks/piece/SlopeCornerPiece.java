/*
 * Builds a corner slope as the convex hull of eleven points. A full-height top square sits in one
 * corner and falls to an edge 8 units high along the two far sides, optionally topped with studs.
 * indentation sets the square's size (indentation times 32, or 8 when zero) and the stud size. It
 * also raises the minimum scale, is carried over by copy and is added to the name.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeCornerPiece extends Piece {

    private byte indentation = 0;

    public SlopeCornerPiece(PieceHelper helper) {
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

    @Override
    public Vector3 getMinScale() {
        if (indentation > 0) {
            // An indentation of 2 gives a minimum scale of (4, 1, 4).
            return new Vector3(indentation * 2f, 1, indentation * 2f);
        }
        return new Vector3(1);
    }

    @Override
    public Geometry createGeometry() {
        float d = indentation > 0 ? indentation * 32 : 8;

        float[] vertices = new float[]{
                /* 0 */  0, 0, 0,
                /* 1 */  0, height, 0,
                /* 2 */  d, height, 0,
                /* 3 */  width, 8, 0,
                /* 4 */  width, 0, 0,
                /* 5 */  width, 0, depth,
                /* 6 */  width, 8, depth,
                /* 7 */  d, height, d,
                /* 8 */  0, height, d,
                /* 9 */  0, 8, depth,
                /* 10 */ 0, 0, depth
        };

        Geometry geometry = new QuickHull()
                .compute(vertices)
                .getGeometry()
                .center();

        if (indentation > 0) {
            short stud_size = (short) (indentation * 32);

            // With width 128 and indentation 1 the stud is 32 wide, placed at 128/2 - 32/2 = 48
            // along x.
            helper.mergeStudGeometry(geometry, stud_size, height, stud_size,
                    width / 2 - stud_size / 2,
                    depth / 2 - stud_size / 2);
        }
        return geometry;
    }

    @Override
    public Piece copy(Piece piece) {
        super.copy(piece);

        SlopeCornerPiece cornerPiece = (SlopeCornerPiece) piece;
        this.indentation = cornerPiece.indentation;
        return this;
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 up, Vector3 forward, Vector3 normal) {
        forward.copy(Vector3.right);
        normal.copy(Vector3.left);

        // Mirroring swaps the x and z scale, so (4, 1, 2) becomes (2, 1, 4), and the view is
        // updated with its existing config.
        Vector3 scale = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null;
        ContentValues config = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        if (scale != null) {
            float value = scale.x;
            scale.x = scale.z;
            scale.z = value;
        }
        pieceView.update(this, null, null, scale, config);
    }

    @Override
    public String getName() {
        // Keeps names distinct per indentation; for example, an indentation of 2 adds the suffix
        // "-2".
        return super.getName() + "-" + indentation;
    }
}
