/*
 * Configures a rotating connector piece used when building vehicles. load puts a copy of the
 * incoming config, or the defaults, into the values field, the dialog edits that copy in place,
 * and onConfigChanged clones it onto the piece view and clears the field, so a dialog must be
 * built between a load and the next onConfigChanged. An arrow helper is created, updated and
 * destroyed along with each view, and getConnectorShapes gives a small box collider at the
 * connector or back marker.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.vehiclecontrol.ActionButton;
import com.pelmerio.drawbricks.widget.RotationFrameView;

public class RotatorPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {

    /**
     * Picks which marker getConnectorShapes uses; changed through setUseBackMarker.
     */
    private boolean useBackMarker = false;
    /**
     * Working copy of the config, null from onConfigChanged until the next load.
     */
    private ContentValues values;

    public RotatorPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
    }

    /**
     * Static so it can edit any values set; the given values change only when the dialog is
     * confirmed.
     */
    protected static ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, ContentValues values, Runnable onConfirm) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.rotator_piece_dialog);
        SeekBar minAngleSeekBar = contentDialog.findViewById(R.id.SBMinAngle);
        SeekBar maxAngleSeekBar = contentDialog.findViewById(R.id.SBMaxAngle);
        SeekBar speedSeekBar = contentDialog.findViewById(R.id.SBSpeed);
        NumberPicker groupNumberPicker = contentDialog.findViewById(R.id.NPGroup);
        CheckBox invertCheckBox = contentDialog.findViewById(R.id.CBInvert);
        CheckBox stayPoweredCheckBox = contentDialog.findViewById(R.id.CBStayPowered);
        CustomTextView actionButtonTextView = contentDialog.findViewById(R.id.TVActionButton);
        ImageButton animateButton = contentDialog.findViewById(R.id.BTRepeat);
        LinearLayout rotFrameParentLayout = contentDialog.findViewById(R.id.LLRotationFrames);
        boolean isUpwardRotator = ((ConnectorPiece) pieceView.piece).isUpwardRotator();
        // Upward rotators allow angle values up to 180, others up to 90.
        if (isUpwardRotator) {
            minAngleSeekBar.setMaxValue(180);
            maxAngleSeekBar.setMaxValue(180);
        } else {
            minAngleSeekBar.setMaxValue(90);
            maxAngleSeekBar.setMaxValue(90);
        }
        minAngleSeekBar.setValue(values.getInt("min_angle"));
        maxAngleSeekBar.setValue(values.getInt("max_angle"));
        speedSeekBar.setValue(values.getInt("speed"));
        groupNumberPicker.setValue(values.getInt("group"));
        invertCheckBox.setChecked(values.getBoolean("invert"));
        stayPoweredCheckBox.setChecked(values.getBoolean("stay_powered"));
        // Rotation frames are flat triplets of angle, delay and an invert flag stored as 1 or 0;
        // e.g. 6 floats fill views rot_frame-0 and rot_frame-1.
        float[] rotFrames = values.getFloatArray("rot_frames");
        if (rotFrames != null) {
            int rotFrameCount = rotFrames.length / 3;
            for (int i = 0; i < rotFrameCount; i++) {
                RotationFrameView view = (RotationFrameView) rotFrameParentLayout.findViewWithTag("rot_frame-" + i);
                if (view != null) {
                    int offset = i * 3;
                    view.setAngle(rotFrames[offset]);
                    view.setDelay(rotFrames[offset + 1]);
                    view.setInvert(rotFrames[offset + 2] == 1);
                }
            }
        }
        animateButton.setSelected(values.getBoolean("repeat"));
        // The button toggles its selected state, which is read on confirm as the repeat flag.
        animateButton.setOnClickListener(v -> v.setSelected(!v.isSelected()));
        ActionButton.initView(actionButtonTextView, values.getInt("action_button"));
        contentDialog.setOnConfirmListener(view -> {
            values.put("min_angle", minAngleSeekBar.getValue());
            values.put("max_angle", maxAngleSeekBar.getValue());
            values.put("speed", speedSeekBar.getValue());
            values.put("group", groupNumberPicker.getValue());
            values.put("invert", invertCheckBox.isChecked());
            // These flags are stored only when set and removed otherwise, so an absent key means
            // off.
            if (stayPoweredCheckBox.isChecked()) {
                values.put("stay_powered", true);
            } else {
                values.remove("stay_powered");
            }
            if (animateButton.isSelected()) {
                values.put("repeat", true);
            } else {
                values.remove("repeat");
            }
            // Only frames changed in the dialog, among the five views, are appended in view order;
            // e.g. if views 0 and 3 changed the result holds 6 floats, and with none changed the
            // key is removed.
            float[] newRotFrames = new float[0];
            for (int i = 0; i < 5; i++) {
                RotationFrameView rotFrameView = rotFrameParentLayout.findViewWithTag("rot_frame-" + i);
                if (rotFrameView.isChanged()) {
                    newRotFrames = ArrayUtils.addAll(newRotFrames,
                            rotFrameView.getAngle(),
                            rotFrameView.getDelay(),
                            rotFrameView.isInvert() ? 1 : 0);
                }
            }
            if (newRotFrames.length > 0) {
                values.put("rot_frames", newRotFrames);
            } else {
                values.remove("rot_frames");
            }
            // The chosen button id is read from the view's tag, and only a positive id is stored.
            Integer selectedActionButton = (Integer) actionButtonTextView.getTag();
            if (selectedActionButton > 0) {
                values.put("action_button", selectedActionButton);
            } else {
                values.remove("action_button");
            }
            if (onConfirm != null) {
                onConfirm.run();
            }
            return true;
        });
        return contentDialog;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm) {
        // Edits this piece's working copy, so load must have run first.
        return createContentDialog(activity, pieceView, values, onConfirm);
    }

    /**
     * Get the default piece configuration values.
     *
     * @return Configuration values in ContentValues format
     */
    public static ContentValues getDefaultValues() {
        // Both angle limits start at 90, speed at 50 and group at 1, not inverted; repeat,
        // stay_powered, rot_frames and action_button are absent by default.
        ContentValues values = new ContentValues();
        values.put("min_angle", 90);
        values.put("max_angle", 90);
        values.put("speed", 50);
        values.put("group", 1);
        values.put("invert", false);
        return values;
    }

    @Override
    public void load(ContentValues data) {
        // Works on a clone of the given data, or fresh defaults when none is given.
        values = data == null ? getDefaultValues() : data.clone();
    }

    @Override
    public boolean isEnabled() {
        // Usable only while the activity is in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        ArrowHelper.destroy(pieceView);
    }

    @Override
    public void onCreate(PieceView pieceView) {
        ArrowHelper.create(pieceView);
    }

    @Override
    public void onTransform(PieceView pieceView) {
        ArrowHelper.update(pieceView);
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Copy values to the view.
        pieceView.setAttribute("config", values.clone());
        ArrowHelper.update(pieceView);
        // The field is cleared once handed over, so a later dialog needs a new load.
        values = null;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // Returns null when the chosen marker is missing; otherwise one 4x4x4 box is placed at the
        // marker center.
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }
        Vector3 center = marker.getCenter();
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), center.x, center.y, center.z);
        return new PolyhedronShape[]{new PolyhedronShape(builder)};
    }

    @Override
    public boolean isUpwardRotator() {
        // Compares the connector marker's direction with the up vector; a null marker here would
        // throw NullPointerException.
        return getMarkerByName("Connector").getDirection().isAlmostEquals(Vector3.up);
    }

    @Override
    public void setUseBackMarker(boolean useBackMarker) {
        this.useBackMarker = useBackMarker;
    }
}
