/*
 * Configures and plays a vehicle horn or siren piece. load fills the working values (default sound
 * "horn_1", group 1), the settings dialog edits them, and onConfigChanged moves a clone into the
 * piece view's "config" attribute and clears the working copy, so load must run again before the
 * next dialog. While driving, getActivationGroup registers the configured sound with the vehicle's
 * shared sound handler and reports its button group. onButtonPress then plays or stops that sound
 * as the activation button changes.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

public class HornPiece extends ModelPiece implements BaseConfigurablePiece, ActivationButtonListener {
    /**
     * Working copy of the settings during configuration; null after onConfigChanged until the next
     * load.
     */
    private ContentValues values;

    public HornPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isUseSettingsTool() {
        // The settings tool is offered only in vehicle creator mode, and is hidden when there is
        // no activity.
        MainActivity activity = helper.getActivity();
        return activity != null && activity.isVehicleCreatorMode();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.horn_piece_dialog);

        // Each dialog gets its own sound handler for previews, released on both confirm and
        // cancel.
        SoundHandler soundHandler = new SoundHandler(activity);
        soundHandler.init();

        ComboBox cbSound = dialog.findViewById(R.id.CBSound);
        NumberPicker npGroup = dialog.findViewById(R.id.NPGroup);
        ImageView btPlay = dialog.findViewById(R.id.BTPlay);

        npGroup.setValue(values.getInt("group"));

        // When a preview ends, the icon is refreshed from isAnyPlaying and posted to the UI
        // thread, because views must be changed there.
        soundHandler.setOnStopListener(sid -> activity.runOnUiThread(() ->
                btPlay.setImageResource(soundHandler.isAnyPlaying() ? R.drawable.icon_pause : R.drawable.icon_play)));

        btPlay.setOnClickListener(v -> {
            // The playing state is read before stopAll, so a click while playing only stops, and a
            // click while idle starts the selected sound.
            boolean playing = soundHandler.isAnyPlaying();
            soundHandler.stopAll();
            if (!playing) {
                String sound = cbSound.getSelectedItem().value;
                String soundPath = "sounds/" + sound + ".ogg";
                soundHandler.addSound(sound, soundPath, true);
                // The last argument is 500 for horn sounds and 4000 for sirens; e.g. "siren_2"
                // loads "sounds/siren_2.ogg" and passes 4000.
                soundHandler.play(sound, 1f, 1f, sound.startsWith("horn") ? 500 : 4000);
            }
            btPlay.setImageResource(!playing ? R.drawable.icon_pause : R.drawable.icon_play);
        });

        cbSound.setOnItemSelectedListener(v -> {
            btPlay.setTag(false);
            btPlay.setImageResource(R.drawable.icon_play);
            soundHandler.stopAll();
        });

        String horn = activity.getString(R.string.horn);
        String siren = activity.getString(R.string.siren);
        cbSound.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(horn + " #1", "horn_1"),
                new ComboBox.DropdownItem(horn + " #2", "horn_2"),
                new ComboBox.DropdownItem(siren + " #1", "siren_1"),
                new ComboBox.DropdownItem(siren + " #2", "siren_2")});

        // Selection is by stored value, e.g. "horn_1" picks the first entry.
        cbSound.setSelectedItem(values.getString("sound"));

        dialog.setOnConfirmListener(content -> {
            values.put("sound", cbSound.getSelectedItem().value);
            values.put("group", npGroup.getValue());
            soundHandler.onDestroy();
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        dialog.setOnCancelListener(soundHandler::onDestroy);

        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("sound", "horn_1");
            this.values.put("group", 1);
        } else this.values = values.clone();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", this.values.clone());
        // Clearing the working copy limits it to a single configuration pass.
        this.values = null;
    }

    @Override
    public byte getActivationGroup(VehicleControlManager manager, PieceView pieceView) {
        // Pieces that were never configured have no "config" attribute and report group 0.
        if (pieceView.hasAttribute("config")) {
            ContentValues values = (ContentValues) pieceView.getAttribute("config");
            String sound = values.getString("sound");
            manager.soundHandler.addSound(sound, "sounds/" + sound + ".ogg", true);
            return (byte) values.getInt("group");
        }
        return 0;
    }

    @Override
    public void onButtonPress(VehicleControlManager manager, VehicleControlList list, PieceView pieceView) {
        // Expects the "config" attribute stored by onConfigChanged.
        ContentValues values = (ContentValues) pieceView.getAttribute("config");

        String sound = values.getString("sound");
        // Sounds not starting with "horn" (the sirens) loop: they are started and stopped by
        // button direction instead of being played once.
        boolean loop = !sound.startsWith("horn");

        ViewHolder viewHolder = manager.getViewHolder();
        if (viewHolder.activationButton.isActive()) {
            pieceView.viewMesh.getWorldPosition(manager.tmpVector);
            // The squared distance from the piece's world position to the camera feeds the volume
            // calculation; tmpVector is scratch space owned by the manager.
            float distance = manager.tmpVector.distanceToSq(manager.characterControl.cameraWorldPosition);
            float volume = SoundUtils.calculateVolume(distance, 20000, 0.1f);

            long time = viewHolder.activationButton.getTotalTime();

            // For sirens, direction 1 starts the sound and -1 stops it. Horns play once, passing
            // 300 as the last argument when the total time is below 250 and 0 otherwise.
            if (loop) {
                byte direction = viewHolder.activationButton.getDirection();
                if (direction == 1)
                    manager.soundHandler.play(sound, volume);
                else if (direction == -1)
                    manager.soundHandler.stop(sound);
            } else manager.soundHandler.play(sound, volume, 1,
                    time < 250 ? 300 : 0);
        } else {
            // Once the button is inactive, a horn is cut off; a siren is left to the direction
            // handling above.
            if (!loop)
                manager.soundHandler.stop(values.getString("sound"));
        }
    }
}
