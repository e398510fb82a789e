package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

/**
 * A piece that animates itself while it is part of a driven vehicle: it adds its animation to the
 * vehicle control's piece animations when the vehicle is built and takes it out when the piece
 * leaves the vehicle.
 */
public interface PieceAnimationListener {

    void onCreateAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView);

    void onRemoveAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView);
}
