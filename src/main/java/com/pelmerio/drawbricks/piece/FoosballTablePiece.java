package com.pelmerio.drawbricks.piece;

/**
 * The foosball table model the foosball minigame is played on. The minigame reads the table from
 * the model's markers: "Ball", "Arena", "Player" and one "PlayersRod..." marker per rod, whose
 * group (bone) the rod's players move with.
 */
public class FoosballTablePiece extends ModelPiece {

    public FoosballTablePiece(PieceHelper helper) {
        super(helper);
    }
}
