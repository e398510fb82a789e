/*
 * Stores one camera filter choice under the "filter" key of a working ContentValues, lets the user
 * change it through a dropdown dialog, and commits it to the piece view as its "config" attribute.
 * createCameraFilterPass later reads that attribute back and maps the stored number to a
 * post-processing shader pass. load must run before createContentDialog, and again after each
 * onConfigChanged, because committing copies the working values and then drops them.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.postprocessing.ColorifyPass;
import com.pelmerio.bricks3dengine.postprocessing.NightVisionPass;
import com.pelmerio.bricks3dengine.postprocessing.ShaderPass;
import com.pelmerio.bricks3dengine.postprocessing.TelescopicSightPass;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class CameraPiece extends ModelPiece implements BaseConfigurablePiece {

    /**
     * Byte ids saved in the config and used as dropdown item ids; createCameraFilterPass switches
     * on these same numbers, so changing one changes the meaning of stored configs.
     */
    public final static byte FILTER_NONE = 0;
    public final static byte FILTER_NIGHT_VISION = 1;
    public final static byte FILTER_TELESCOPIC_SIGHT = 2;
    public final static byte FILTER_BLACK_WHITE = 3;

    private ContentValues values;

    public CameraPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        // A null activity counts as "not in vehicle creator mode", so the settings tool is hidden.
        return activity != null && activity.isVehicleCreatorMode();
    }

    @Override
    public void load(ContentValues values) {
        // With no saved config, start from an explicit FILTER_NONE entry so the dialog's
        // getInt("filter") always finds a key.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("filter", FILTER_NONE);
        } else {
            // The dialog edits this copy, so the caller's values stay untouched until
            // onConfigChanged commits.
            this.values = values.clone();
        }
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, final PieceView pieceView, final Runnable onActionConfirm) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.camera_piece_dialog);

        final ComboBox CBFilter = (ComboBox) dialog.findViewById(R.id.CBFilter);
        CBFilter.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.none), FILTER_NONE),
                new ComboBox.DropdownItem(activity.getString(R.string.night_vision), FILTER_NIGHT_VISION),
                new ComboBox.DropdownItem(activity.getString(R.string.telescopic_sight), FILTER_TELESCOPIC_SIGHT),
                new ComboBox.DropdownItem(activity.getString(R.string.black_white), FILTER_BLACK_WHITE)
        });
        CBFilter.setSelectedItem(values.getInt("filter"));

        dialog.setOnConfirmListener(view -> {
            // The selected item's id is one of the FILTER_* constants registered above.
            values.put("filter", CBFilter.getSelectedItem().id);

            if (onActionConfirm != null)
                onActionConfirm.run();

            return true;
        });
        return dialog;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // A snapshot is stored, and the working values are cleared so the next edit must start
        // from load.
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    public ShaderPass createCameraFilterPass(PieceView pieceView) {
        // A camera that was never configured behaves like FILTER_NONE and gets no pass.
        if (!pieceView.hasAttribute("config"))
            return null;

        ContentValues config = (ContentValues) pieceView.getAttribute("config");
        int filterType = config.getInt("filter", FILTER_NONE);

        ShaderPass result = null;
        // FILTER_NONE and any unknown number fall through every case and return null.
        switch (filterType) {
            case FILTER_NIGHT_VISION:
                result = new NightVisionPass();
                break;
            case FILTER_TELESCOPIC_SIGHT:
                result = new TelescopicSightPass();
                break;
            case FILTER_BLACK_WHITE:
                result = new ColorifyPass();
                break;
        }
        return result;
    }
}
