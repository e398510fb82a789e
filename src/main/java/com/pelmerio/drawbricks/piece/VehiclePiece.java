/*
 * Model piece whose allowed vehicle class is null unless a subclass overrides it.
 */
package com.pelmerio.drawbricks.piece;

public class VehiclePiece extends ModelPiece {

    public VehiclePiece(PieceHelper h) {
        super(h);
    }

    public String getAllowedVehicleClass() {
        return null;
    }
}
