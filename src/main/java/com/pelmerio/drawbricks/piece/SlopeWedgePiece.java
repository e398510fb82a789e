/*
 * Builds a corner wedge from two SlopePiece layers that share this helper: one runs along the
 * width at the back and one along the depth at the -x side. The result is the convex hull of all
 * their vertices. layerDepth sets each layer's thickness from PieceHelper.getBevelSize and the
 * indentation. When an indentation is kept, a stud block is merged in afterwards. The indentation
 * field also sets the scale step and the name suffix.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class SlopeWedgePiece extends Piece {
    private byte indentation = 0;

    public SlopeWedgePiece(PieceHelper helper) {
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
    public Geometry createGeometry() {
        // The helper is shared with the SlopePiece layers, so enableStud is off while they are
        // built and is put back before mergeStudGeometry.
        boolean saveEnableStud = helper.enableStud;
        helper.enableStud = false;

        // This local copy lets the fallback below leave the field alone, so getName and
        // getScaleStep still see the requested value.
        int indentation = this.indentation;
        short layerDepth = PieceHelper.getBevelSize(width, depth);
        // Indentation 1 forces at least 32; with width 32 that meets the limit, so it falls back
        // to indentation 0 and layerDepth 8.
        layerDepth = (short) Math.max(layerDepth, indentation * 32);
        // Indentation does not fit the piece: fall back to a plain bevel
        if (layerDepth >= width || layerDepth >= depth) {
            indentation = 0;
            layerDepth = 8;
        }
        // This runs after the fallback and overrides it, so a height of 16 or less always gives 4,
        // even with an indentation.
        if (height <= 16) layerDepth = 4;

        SlopePiece sidePiece = new SlopePiece(helper);
        sidePiece.setIndentation((byte) indentation);

        sidePiece.setDimension(width, height, layerDepth);
        // Integer math places the layer flush with the back edge: depth 96 and layerDepth 32 give
        // a shift of -48 + 16 = -32.
        Geometry frontGeometry = sidePiece.createGeometry().translateZ(-depth / 2 + layerDepth / 2);

        sidePiece.setDimension(depth, height, layerDepth);
        // This layer is built with width and depth swapped, then turned -90 degrees about Y and
        // shifted to x = -width / 2 + layerDepth / 2 at the -x edge.
        Geometry sideGeometry = sidePiece.createGeometry()
                .rotateY((float) -Math.PI / 2f)
                .translateX(-width / 2 + layerDepth / 2);

        helper.enableStud = saveEnableStud;

        float[] vertices = ArrayUtils.addAll(
                frontGeometry.vertices.array(),
                sideGeometry.vertices.array()
        );

        QuickHull quickHull = new QuickHull();
        // The hull joins the two layers into one solid, and points inside it add no faces.
        Geometry wedgeGeometry = quickHull.compute(vertices).getGeometry();

        if (indentation > 0) {
            int studWidth = layerDepth;
            int studHeight = height;
            int studDepth = layerDepth;
            // Width and depth 96 with layerDepth 32 put the stud block at (32, 32), the corner
            // opposite the two layers.
            int dx = width / 2 - layerDepth / 2;
            int dz = depth / 2 - layerDepth / 2;

            helper.mergeStudGeometry(
                    wedgeGeometry,
                    studWidth,
                    studHeight,
                    studDepth,
                    dx,
                    dz
            );
        }

        return wedgeGeometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        SlopeWedgePiece from = (SlopeWedgePiece) source;
        indentation = from.indentation;

        return this;
    }

    @Override
    public float getScaleStep() {
        // This reads the field, not the local value adjusted by the fallback.
        return indentation > 0 ? 1f : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
