/*
 * Lets a piece report its activation group and react to a button press, given the vehicle control
 * manager and the piece view.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public interface ActivationButtonListener {
    byte getActivationGroup(VehicleControlManager vehicleControlManager, PieceView pieceView);

    void onButtonPress(VehicleControlManager vehicleControlManager, VehicleControlList vehicleControlList, PieceView pieceView);
}
