/*
 * A model piece tagged for rotation about a single axis, adding no behavior of its own.
 */
package com.pelmerio.drawbricks.piece;

public class DoorPiece extends ModelPiece implements SingleAxisRotationPiece {

    public DoorPiece(PieceHelper helper) {
        super(helper);
    }
}
