package com.pelmerio.drawbricks.piece;

/**
 * A radio model. Characters turn it on and off (interaction mode RADIO); the piece itself is a
 * plain model.
 */
public class RadioPiece extends ModelPiece {

    public RadioPiece(PieceHelper helper) {
        super(helper);
    }
}
