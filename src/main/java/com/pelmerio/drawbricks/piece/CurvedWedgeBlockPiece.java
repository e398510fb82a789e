/*
 * Builds a curved wedge by borrowing a CurvedPiece shape with width and depth swapped, turning it
 * a quarter turn about Y and slicing it with a vertical diagonal plane. The shared helper's
 * enableStud flag is turned off while the shape is built and restored afterwards, and the piece
 * reports that it can be mirrored.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: curved wedge block piece.
 */
public class CurvedWedgeBlockPiece extends Piece {
    public CurvedWedgeBlockPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(1, 0.5f, 1.5f);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        // The flag lives on the shared helper, so it is saved here and restored before returning.
        boolean enableStud = helper.enableStud;
        helper.enableStud = false;
        short halfWidth = (short) (width / 2);
        short halfDepth = (short) (depth / 2);
        CurvedPiece curvedPiece = new CurvedPiece(helper);
        // Depth goes first and width last; the -90° turn about Y that follows brings the shape
        // back to this piece's orientation.
        curvedPiece.setDimension(depth, height, width);
        Geometry geometry = curvedPiece.createGeometry().rotateY((float) (-Math.PI / 2));
        Vector3 start = new Vector3(-halfWidth + 8, 0, halfDepth);
        Vector3 end = new Vector3(halfWidth, 0, -halfDepth + 24);
        // The normal is horizontal and at right angles to the start-end line; with width and depth
        // 128, start (-56,0,64) and end (64,0,-40) put the plane through (4,0,12).
        Vector3 normal = start.clone().sub(end).normalize().cross(Vector3.up);
        geometry = GeometrySlicer.slice(geometry, new Plane(normal, start.add(end).multiply(0.5f)), true);
        helper.enableStud = enableStud;
        return geometry;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
