/*
 * Defines a beacon light piece whose model has a body and a light part; the light is the set of
 * vertices in geometry group 1. The settings dialog stores a blink mode and, optionally, an
 * activation group in values. When a vehicle is built, onCreateAnimation registers each light in
 * one shared list animation per vehicle control, starting lights that have a group switched off.
 * onButtonPress then turns them on or off from the activation button's direction, and
 * onRemoveAnimation drops them again.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.BeaconLightPieceAnimation;
import com.pelmerio.drawbricks.animation.BeaconLightPieceListAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

public class BeaconLightPiece extends ConfigurablePiece implements ActivationButtonListener, PieceAnimationListener {
    /**
     * NaN means not yet computed; getGeometry fills it once with the vertical centre of the light
     * part.
     */
    private float lightOffsetY = Float.NaN;

    public enum BlinkMode {
        /**
         * The int values 1 to 4 are what blink_mode stores and what the combo box items carry as
         * ids.
         */
        STEADY, SLOW_BLINK, FAST_BLINK, FASTEST_BLINK;

        public int value() {
            switch (this) {
                case STEADY:
                    return 1;
                case SLOW_BLINK:
                    return 2;
                case FAST_BLINK:
                    return 3;
                case FASTEST_BLINK:
                    return 4;
            }
            return 0;
        }

        /**
         * Reverse of value(); returns null for any number outside 1 to 4.
         */
        public static BlinkMode valueOf(int value) {
            for (BlinkMode mode : values()) {
                if (mode.value() == value) {
                    return mode;
                }
            }
            return null;
        }
    }

    public BeaconLightPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
        showContentDialogOnPieceSelection = false;
        useSettingsTool = true;
    }

    @Override
    public Geometry getGeometry() {
        // Makes sure cachedGeometry is loaded before its vertices are read.
        PieceHelper.loadModelGeometry(this);
        if (Float.isNaN(lightOffsetY)) {
            Box3 box3 = new Box3();
            Vector3 vertex = new Vector3();
            // Grows a box around each vertex whose group is 1, the light part; the centre y of
            // that box becomes the light offset.
            for (int i = 0; i < cachedGeometry.vertices.count(); i++) {
                if (cachedGeometry.groups.get(i) == 1F) {
                    box3.expand(vertex.fromArrayBuffer(cachedGeometry.vertices, i));
                }
            }
            lightOffsetY = box3.getCenter().y;
        }
        return cachedGeometry;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, final PieceView pieceView, final Runnable onConfirmListener) {
        final ContentDialog contentDialog = new ContentDialog(activity, R.layout.beacon_light_piece_dialog);
        final ComboBox cbBlinkMode = contentDialog.findViewById(R.id.CBBlinkMode);
        cbBlinkMode.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.steady), BlinkMode.STEADY.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.slow_blink), BlinkMode.SLOW_BLINK.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.fast_blink), BlinkMode.FAST_BLINK.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.fastest_blink), BlinkMode.FASTEST_BLINK.value())
        });
        // The combo ids are BlinkMode values, so the stored blink_mode selects its item directly.
        cbBlinkMode.setSelectedItem(values.getInt("blink_mode"));

        final CheckBox cbUseActivationButton = contentDialog.findViewById(R.id.CBUseActivationButton);
        final NumberPicker nbActivationGroup = contentDialog.findViewById(R.id.NPGroup);

        // A group key means the light waits for an activation button. The checkbox is checked
        // before its listener is attached, so the stored group is not reset to 1.
        if (values.containsKey("group")) {
            nbActivationGroup.setValue(values.getInt("group", 0));
            View layActivationGroup = contentDialog.findViewById(R.id.LLActivationGroup);
            layActivationGroup.setVisibility(View.VISIBLE);
            cbUseActivationButton.setChecked(true);
        }
        // Turning the option on starts the group at 1. Turning it off only hides the picker; the
        // key itself is removed on confirm.
        cbUseActivationButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                nbActivationGroup.setValue(1F);
                View layActivationGroup = contentDialog.findViewById(R.id.LLActivationGroup);
                layActivationGroup.setVisibility(View.VISIBLE);
            } else {
                View layActivationGroup = contentDialog.findViewById(R.id.LLActivationGroup);
                layActivationGroup.setVisibility(View.GONE);
            }
        });
        // Unlike the ball dialog, results are written straight into values, and only when
        // confirmed.
        contentDialog.setOnConfirmListener(o -> {
            values.put("blink_mode", cbBlinkMode.getSelectedItem().id);
            if (cbUseActivationButton.isChecked()) {
                values.put("group", nbActivationGroup.getValue());
            } else {
                values.remove("group");
            }

            if (onConfirmListener != null) onConfirmListener.run();
            return true;
        });
        return contentDialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Loads cachedGeometry, which createFromGeometry below needs to map its groups to
        // materials.
        getGeometry();
        // Default colours are transparent for the body (index 0) and a fixed hex colour for the
        // light (index 1); PieceHelper.parseColors combines them with the passed colours.
        int[] parsedColors = PieceHelper.parseColors(new Object[]{Color.TRANSPARENT, "#fdc334"}, colors);
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(parsedColors[1]);
        material.setEnvironmentTexture(helper.getCubeReflectionTexture());
        // The light part is slightly see-through and lightly reflects the cube environment
        // texture.
        material.setOpacity(0.9F);
        material.setReflectivity(0.1F);
        return MultiMaterial.createFromGeometry(cachedGeometry, new Material[]{super.createMaterial(parsedColors[0]), material});
    }

    @Override
    public boolean isEnabled() {
        // The piece is enabled only while the activity is in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void reset() {
        super.reset();
        // Default blink mode is SLOW_BLINK, stored as 2.
        values.put("blink_mode", BlinkMode.SLOW_BLINK.value());
    }

    /**
     * Still NaN until getGeometry has run once.
     */
    public float getLightOffsetY() {
        return lightOffsetY;
    }

    @Override
    public byte getActivationGroup(VehicleControlManager vehicleControlManager, PieceView pieceView) {
        // Reads the config stored on the placed view rather than this piece's values. No group key
        // gives 0, which means no activation button.
        ContentValues data = (ContentValues) pieceView.getAttribute("config");
        return (byte) (data.containsKey("group") ? data.getInt("group") : 0);
    }

    @Override
    public void onButtonPress(VehicleControlManager vehicleControlManager, VehicleControlList vehicleControlList, PieceView pieceView) {
        ViewHolder viewHolder = vehicleControlManager.getViewHolder();
        // Acts only while the activation button is active. Direction 1 turns this view's light on
        // and any other direction turns it off, across every list animation of every control.
        if (viewHolder.activationButton.isActive()) {
            for (VehicleControl vehicleControl : vehicleControlList.getVehicleControls()) {
                for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
                    if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                        BeaconLightPieceAnimation animation = ((BeaconLightPieceListAnimation) pieceAnimation).getPieceAnimationFor(pieceView);
                        if (animation != null) {
                            animation.setEnabled(viewHolder.activationButton.getDirection() == 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
        // One list animation per vehicle control holds all its beacon lights. The first light
        // creates and initialises it, and later lights join it.
        BeaconLightPieceListAnimation pieceListAnimation = null;
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                pieceListAnimation = (BeaconLightPieceListAnimation) pieceAnimation;
                break;
            }
        }
        if (pieceListAnimation == null) {
            pieceListAnimation = new BeaconLightPieceListAnimation();
            pieceListAnimation.setActivity(helper.getActivity());
            vehicleControl.pieceAnimations.add(pieceListAnimation.init());
        }
        BeaconLightPieceAnimation animation = pieceListAnimation.add(pieceView);
        ActivationButtonListener buttonListener = (ActivationButtonListener) pieceView.piece;
        // Lights tied to an activation group start off until the button enables them.
        if (buttonListener.getActivationGroup(vehicleControlManager, pieceView) > 0) {
            animation.setEnabled(false);
        }
    }

    @Override
    public void onRemoveAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
        // Removes the view from every beacon list animation in the control.
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                ((BeaconLightPieceListAnimation) pieceAnimation).remove(pieceView);
            }
        }
    }
}
