/*
 * Settings dialog for a land vehicle engine, editing the inherited values with an engine power and
 * a sound choice, and limiting the piece to the "LandVehicle" class. The seek bar shows power
 * times ten. A preview button loops the chosen engine sound through a sound handler owned by the
 * dialog, which is released on confirm and on cancel.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.ImageView;

import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class LandVehicleEnginePiece extends VehicleEnginePiece {

    public LandVehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public String getAllowedVehicleClass() {
        return "LandVehicle";
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.land_vehicle_engine_piece_dialog);

        SoundHandler soundHandler = new SoundHandler(activity);

        SeekBar sbPower = dialog.findViewById(R.id.SBPower);
        // Power is shown scaled by ten: a stored 1.5 appears as 15 and is divided back to 1.5 on
        // confirm.
        sbPower.setValue(values.getFloat("power") * 10);

        ComboBox cbSound = dialog.findViewById(R.id.CBSound);

        soundHandler.init();

        ImageView btPlay = dialog.findViewById(R.id.BTPlay);
        btPlay.setTag(false);
        // The button's tag holds the preview state; each click flips it and sets the icon from it.
        btPlay.setOnClickListener(v -> {
            boolean playing = (boolean) v.getTag();
            soundHandler.stopAll();
            if (!playing) {
                String sound = cbSound.getSelectedItem().value;
                // Sound ids map to files, e.g. id "3" loads "sounds/land_vehicle_engine_3.ogg".
                String soundPath = "sounds/land_vehicle_engine_" + sound + ".ogg";
                soundHandler.addSound(sound, soundPath, true);
                soundHandler.play(sound, 1f, 0.8f);
            }
            v.setTag(playing = !playing);
            btPlay.setImageResource(playing ? R.drawable.icon_pause : R.drawable.icon_play);
        });

        // Changing the selection stops any preview and resets the tag, so the next click starts
        // the new sound.
        cbSound.setOnItemSelectedListener(v -> {
            btPlay.setTag(false);
            btPlay.setImageResource(R.drawable.icon_play);
            soundHandler.stopAll();
        });

        String sound = activity.getString(R.string.sound);
        cbSound.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(sound + " #1", "1"),
                new ComboBox.DropdownItem(sound + " #2", "2"),
                new ComboBox.DropdownItem(sound + " #3", "3"),
                new ComboBox.DropdownItem(sound + " #4", "4"),
                new ComboBox.DropdownItem(sound + " #5", "5")});

        // Pieces without a stored "sound_id" fall back to the first sound.
        cbSound.setSelectedItem(values.getString("sound_id", "1"));

        dialog.setOnConfirmListener(content -> {
            values.put("power", sbPower.getValue() / 10f);
            values.put("sound_id", cbSound.getSelectedItem().value);
            soundHandler.onDestroy();
            if (onConfirm != null)
                onConfirm.run();
            return true;
        });
        dialog.setOnCancelListener(soundHandler::onDestroy);

        return dialog;
    }
}
