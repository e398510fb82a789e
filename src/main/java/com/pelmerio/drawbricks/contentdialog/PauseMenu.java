/*
 * Pause menu with resume, save-and-exit and exit buttons whose effect depends on the activity's
 * mode. create() wires one shared click listener to every button in the menu list. show() resets
 * the buttons each time, then adjusts them and the cancel behaviour for character control or
 * vehicle creator mode. In character control mode, show() pauses the character, and the Resume or
 * Exit button resumes it again.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;

public class PauseMenu extends CustomContentDialog {
    private final MainActivity activity;

    public PauseMenu(MainActivity activity) {
        super(activity, R.layout.pause_menu, true);

        this.activity = activity;

        create();
    }

    @Override
    public void create() {
        // The mode is read at click time, and the character control is fetched only in that mode,
        // so it stays null otherwise and is used only inside isCharacterControl checks.
        View.OnClickListener onClickListener = view -> {
            boolean isCharacterControl = activity.isCharacterControlMode();
            CharacterControl characterControl = null;

            if (isCharacterControl) {
                characterControl = activity.getCharacterControl();
            }

            switch (view.getId()) {
                case R.id.BTResume:
                    if (isCharacterControl) {
                        characterControl.resume(true);
                    }

                    dismiss();
                    break;
                case R.id.BTSaveAndExit:
                    // The dialog closes before the save starts. The activity finishes in the save
                    // callback whether or not saving succeeded, with a toast only on success.
                    dismiss();
                    activity.fileManager.saveAsync(isSaved -> {
                        activity.preloaderDialog.close();

                        if (isSaved) {
                            AppUtils.showToast(activity, R.string.successfully_saved_file);
                        }

                        activity.finish();
                    });
                    break;
                case R.id.BTExit:
                    dismiss();

                    // resume(false) runs before onExitButtonClick. The other modes just clear the
                    // vehicle creator or close the activity.
                    if (isCharacterControl) {
                        characterControl.resume(false);
                        characterControl.onExitButtonClick();
                    } else if (activity.isVehicleCreatorMode()) {
                        activity.setVehicleCreatorManager(null);
                    } else {
                        activity.finish();
                    }
                    break;
            }
        };

        LinearLayout listView = findViewById(R.id.LLMenuList);
        // Only direct Button children of the list get the listener; other children are skipped.
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (listView.getChildAt(i) instanceof Button) {
                listView.getChildAt(i).setOnClickListener(onClickListener);
            }
        }

        loadAdView();

        created = true;
    }

    @Override
    public void show() {
        TextView btExit = findViewById(R.id.BTExit);
        TextView btSaveAndExit = findViewById(R.id.BTSaveAndExit);

        // The same dialog is shown again and again, so the defaults are restored first and the
        // mode branches below only override them.
        btExit.setText(R.string.exit);
        btSaveAndExit.setVisibility(View.VISIBLE);
        setCancelable(true);

        if (activity.isCharacterControlMode()) {
            setCancelable(false);
            btSaveAndExit.setVisibility(View.GONE);

            CharacterControl characterControl = activity.getCharacterControl();
            CharacterControl.State state = characterControl.getState();
            switch (state) {
                case USING_VEHICLE:
                    btExit.setText(R.string.exit_vehicle);
                    break;
                case USING_MINIGAME:
                    btExit.setText(R.string.exit_minigame);
                    break;
                case PLAYING:
                    btExit.setText(R.string.exit_character);
                    break;
                // Any other state returns here, so the character is not paused and the dialog is
                // not shown.
                default:
                    return;
            }

            characterControl.pause();
        } else if (activity.isVehicleCreatorMode()) {
            btSaveAndExit.setVisibility(View.GONE);
        }

        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }

        super.show();
    }
}
