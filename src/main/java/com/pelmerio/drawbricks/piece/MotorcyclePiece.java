/*
 * Land-vehicle piece whose interaction mode is set to MOTORCYCLE in the constructor and cannot be
 * changed afterwards.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

public class MotorcyclePiece extends VehiclePiece {

    public MotorcyclePiece(PieceHelper helper) {
        super(helper);
        interactionMode = Interaction.Mode.MOTORCYCLE;
    }

    // The interaction mode stays fixed to MOTORCYCLE
    @Override
    public void setInteractionMode(Interaction.Mode interactionMode) {
    }

    @Override
    public String getAllowedVehicleClass() {
        return "LandVehicle";
    }
}
