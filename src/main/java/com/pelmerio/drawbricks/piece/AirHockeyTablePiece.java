package com.pelmerio.drawbricks.piece;

/**
 * The air hockey table model the air hockey minigame is played on; the minigame reads the table
 * from the model's "Floor" and "Wall" markers.
 */
public class AirHockeyTablePiece extends ModelPiece {

    public AirHockeyTablePiece(PieceHelper helper) {
        super(helper);
    }
}
