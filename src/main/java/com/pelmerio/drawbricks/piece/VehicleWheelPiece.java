/*
 * Wheel piece for vehicles that keeps an editable config and turns it into a drive force. load
 * creates or clones a ContentValues. createContentDialog edits that working copy through sliders,
 * a direction dropdown and an engine chooser. onConfigChanged then hands a clone to the
 * PieceView's "config" attribute and drops the working copy, so load has to run again before the
 * next dialog. calculateEngineForce later reads that attribute: a linked engine found in the
 * vehicle group supplies the force, otherwise the stored power scales engineForce.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehiclePieceGroup;
import com.pelmerio.drawbricks.vehiclecreator.PieceChooser;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

public class VehicleWheelPiece extends VehiclePiece implements BaseConfigurablePiece, SingleAxisRotationPiece {
    /**
     * Default power used when no config value exists; setPower keeps it within 0..10.
     */
    private byte power = 1;
    private short engineForce = 100;
    private ContentValues values;

    public VehicleWheelPiece(PieceHelper helper) {
        super(helper);
    }

    public byte getPower() {
        return power;
    }

    public void setPower(byte power) {
        this.power = (byte) Mathf.clamp(power, 0, 10);
    }

    public void setEngineForce(short engineForce) {
        this.engineForce = engineForce;
    }

    /**
     * True only for the two wheel models whose file names are compared here.
     */
    public boolean isTrainWheel() {
        String filenameWithoutExtension = getFilenameWithoutExtension();
        return (filenameWithoutExtension.equals("vehicle_wheel10") || filenameWithoutExtension.equals("vehicle_wheel13"));
    }

    @Override
    public boolean isUseSettingsTool() {
        // The settings tool is offered only when an activity and its creator manager both exist
        // and the vehicle class being built is a land vehicle; any missing link yields false.
        MainActivity mainActivity = helper.getActivity();
        VehicleCreatorManager vehicleCreatorManager = mainActivity != null ? mainActivity.getVehicleCreatorManager() : null;
        return vehicleCreatorManager != null && vehicleCreatorManager.getCurrentVehicleClass().isLandVehicle();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable callback) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.vehicle_wheel_piece_dialog);
        SeekBar sbPower = (SeekBar) dialog.findViewById(R.id.SBPower);
        SeekBar sbMaxSteering = (SeekBar) dialog.findViewById(R.id.SBMaxSteering);
        ComboBox cbRollingDir = (ComboBox) dialog.findViewById(R.id.CBRollingDir);
        // The config holds power as slider steps divided by ten, so a stored 1.0 shows as 10 and
        // confirming writes 10 / 10 back.
        sbPower.setValue(values.getFloat("power") * 10f);
        sbMaxSteering.setValue(values.getInt("max_steering", 30));
        cbRollingDir.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.both), 0),
                new ComboBox.DropdownItem(activity.getString(R.string.forward), 1),
                new ComboBox.DropdownItem(activity.getString(R.string.backward), 2)
        });
        // The dropdown ids 0 (both), 1 (forward) and 2 (backward) are the values stored under
        // rolling_dir.
        cbRollingDir.setSelectedItem(values.getInt("rolling_dir"));
        ContentDialog.OnConfirmListener confirmListener = view -> {
            values.put("power", sbPower.getValue() / 10f);
            int maxSteering = (int) sbMaxSteering.getValue();
            // Values equal to the defaults (30 for steering, 0 for direction) are removed rather
            // than stored, so only changed settings stay in the config.
            if (maxSteering != 30) {
                values.put("max_steering", maxSteering);
            } else {
                values.remove("max_steering");
            }
            int rollingDir = cbRollingDir.getSelectedItem().id;
            if (rollingDir != 0) {
                values.put("rolling_dir", rollingDir);
            } else {
                values.remove("rolling_dir");
            }
            if (callback != null) {
                callback.run();
            }
            return true;
        };
        // "-1" means no linked engine and keeps the help icon; a linked engine's picture replaces
        // it, and either drawable is sized to 48 dp square before becoming the button's top
        // drawable.
        String engineUID = values.getString("engine_uid", "-1");
        Drawable engineDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_help);
        if (!engineUID.equals("-1")) {
            Bitmap engineImage = VehicleEnginePiece.getImageByUID(activity, engineUID);
            engineDrawable = new BitmapDrawable(activity.getResources(), engineImage);
        }
        TextView btSelectEngine = (TextView) dialog.findViewById(R.id.BTSelectEngine);
        int iconSize = (int) UnitUtils.dpToPx(48f);
        engineDrawable.setBounds(0, 0, iconSize, iconSize);
        btSelectEngine.setCompoundDrawables(null, engineDrawable, null, null);
        // Choosing an engine leaves this dialog: the chooser is registered with the manager and
        // the dialog dismissed. On a pick, the chooser is unregistered, the uid stored, the power
        // slider zeroed and the confirm listener run directly, which writes every setting and
        // fires the callback although the dialog is gone.
        btSelectEngine.setOnClickListener(view -> {
            VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
            PieceChooser pieceChooser = new PieceChooser(activity);
            pieceChooser.setTextResId(R.string.select_engine);
            pieceChooser.setSelectedPieceUID(values.getString("engine_uid", "-1"));
            pieceChooser.setPieceId(2986);
            pieceChooser.init(pieceUID -> {
                vehicleCreatorManager.setPieceChooser(null);
                values.put("engine_uid", pieceUID);
                sbPower.setValue(0);
                confirmListener.onConfirm(null);
                return true;
            });
            vehicleCreatorManager.setPieceChooser(pieceChooser);
            dialog.dismiss();
        });
        dialog.setOnConfirmListener(confirmListener);
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // Without saved values a new config starts from the field power, so the default 1 becomes
        // 1.0; otherwise edits go to a clone rather than the passed object.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("power", (float) this.power);
        } else {
            this.values = values.clone();
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The attribute receives its own clone and the working copy is cleared, so any further
        // editing needs a new load first.
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    public int calculateEngineForce(VehiclePieceGroup vehicleGroup, PieceView wheelPieceView) {
        ContentValues config = null;
        if (wheelPieceView.hasAttribute("config")) {
            config = (ContentValues) wheelPieceView.getAttribute("config");
        }
        // A linked engine is used only if some engine piece in the group has a matching uid
        // attribute; an unmatched uid falls through to the power formula.
        if (config != null && config.containsKey("engine_uid")) {
            String engineUID = config.getString("engine_uid");
            for (PieceView enginePieceView : vehicleGroup.enginePieces) {
                if (enginePieceView.hasAttribute("uid") && enginePieceView.getAttribute("uid").equals(engineUID)) {
                    VehicleEnginePiece enginePiece = (VehicleEnginePiece) enginePieceView.piece;
                    return enginePiece.calculateEngineForce(enginePieceView);
                }
            }
        }
        // With engineForce 100, config power 1.0 gives ceil(0.1 * 100 * 10000) = 100000, and a
        // slider at 5 (power 0.5) gives 50000.
        float power = this.power;
        if (config != null) {
            power = config.getFloat("power", power);
        }
        return Mathf.ceil((power / 10f) * this.engineForce * 10000);
    }
}
