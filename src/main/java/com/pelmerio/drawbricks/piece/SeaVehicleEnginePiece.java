/*
 * Adds a sea-vehicle variant of the engine piece whose only setting, a power value, is edited with
 * one seek bar and written back when the dialog is confirmed.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class SeaVehicleEnginePiece extends VehicleEnginePiece {

    public SeaVehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfigEnded) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.sea_vehicle_engine_piece_dialog);

        SeekBar sbPower = contentDialog.findViewById(R.id.SBPower);
        // The seek bar works in tenths: a stored power of 1.5 shows as 15, and the confirm handler
        // divides by 10f to turn 15 back into 1.5.
        sbPower.setValue(values.getFloat("power") * 10);

        contentDialog.setOnConfirmListener(o -> {
            values.put("power", sbPower.getValue() / 10f);

            if (onConfigEnded != null)
                onConfigEnded.run();
            return true;
        });
        return contentDialog;
    }

    @Override
    public String getAllowedVehicleClass() {
        return "SeaVehicle";
    }
}
