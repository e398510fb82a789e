/*
 * Builds a slanted bar: a four-sided profile in the depth-height plane, thickness * 32 wide along
 * the base, extruded across the width, turned a quarter turn about Y and centred. flipEnd picks
 * how the top end is cut, and thickness and flipEnd also set getMinScale and getName.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: diagonal box piece.
 */
public class DiagonalBoxPiece extends Piece {
    private byte thickness = 1;
    private boolean flipEnd = false;

    public DiagonalBoxPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    public void setFlipEnd(boolean flipEnd) {
        this.flipEnd = flipEnd;
    }

    @Override
    public Geometry createGeometry() {
        short thicknessSize = (short) (thickness * 32);
        Shape shape = new Shape();
        // Without flip the top is a horizontal cap from (0,height) to (thicknessSize,height); with
        // flip it is a vertical cut from (0,height - thicknessSize) to (0,height). For thickness 1
        // and depth 128 the base runs from 96 to 128.
        shape.moveTo(depth, 0);
        shape.lineTo(depth - thicknessSize, 0);
        if (flipEnd) {
            shape.lineTo(0, height - thicknessSize);
            shape.lineTo(0, height);
        } else {
            shape.lineTo(0, height);
            shape.lineTo(thicknessSize, height);
        }
        shape.lineTo(depth, 0);
        Geometry geometry = new ShapeGeometry(shape, width, helper.curveSegments);
        geometry.uvs.clear();
        return geometry.rotateY((float) (-Math.PI / 2)).center();
    }

    @Override
    public Vector3 getMinScale() {
        // Height and depth never go below 2.5; thickness 3 raises them to 3.75.
        float scale = Math.max(thickness * 1.25f, 2.5f);
        return new Vector3(0.5f, scale, scale);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + thickness + "-" + (flipEnd ? 1 : 0);
    }
}
