package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.JetEnginePieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

/**
 * Engine of aerial vehicles: a propeller or a jet pushes along the piece's +z, a main rotor lifts
 * along its +y. A jet engine's exhaust smokes from its "Exit" marker while it flies.
 */
public class AerialVehicleEnginePiece extends VehicleEnginePiece implements PieceAnimationListener {

    public enum Category {PROPELLER_ENGINE, MAIN_ROTOR, JET_ENGINE}

    protected Category category = Category.PROPELLER_ENGINE;

    public AerialVehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public String getAllowedVehicleClass() {
        return "AerialVehicle";
    }

    @Override
    public Vector3 getForwardAxis(PieceView pieceView) {
        return category == Category.MAIN_ROTOR ? Vector3.up.clone() : super.getForwardAxis(pieceView);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfigEnded) {
        // The same power setting as a sea engine.
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.sea_vehicle_engine_piece_dialog);
        SeekBar sbPower = contentDialog.findViewById(R.id.SBPower);
        // The seek bar shows tenths of the stored power, e.g. 1.5 as 15.
        sbPower.setValue(values.getFloat("power") * 10);
        contentDialog.setOnConfirmListener(o -> {
            values.put("power", sbPower.getValue() / 10f);
            if (onConfigEnded != null) onConfigEnded.run();
            return true;
        });
        return contentDialog;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is an AerialVehicleEnginePiece.
        category = ((AerialVehicleEnginePiece) source).category;
        return this;
    }

    @Override
    public void onCreateAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
        if (category != Category.JET_ENGINE) return;
        // One exhaust animation per vehicle control, shared by its jet engines.
        JetEnginePieceAnimation animation = null;
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof JetEnginePieceAnimation) {
                animation = (JetEnginePieceAnimation) pieceAnimation;
                break;
            }
        }
        if (animation == null) {
            animation = new JetEnginePieceAnimation(vehicleControl);
            animation.setActivity(helper.getActivity());
            vehicleControl.pieceAnimations.add(animation.init());
        }
        animation.add(pieceView);
    }

    @Override
    public void onRemoveAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof JetEnginePieceAnimation) {
                ((JetEnginePieceAnimation) pieceAnimation).remove(pieceView);
            }
        }
    }
}
