/*
 * Shows the vehicle-creator menu dialog, where one shared click listener sends each menu item and
 * quick-menu button to an action on the main activity and then closes the dialog. The constructor
 * calls create once to wire both button containers and load the ad view. Each call to show
 * recomputes, from the billing state, whether the ad container and the share entry are visible. It
 * also enables undo, redo and history from the history manager before the dialog appears. All
 * actions reach the file manager, history manager, billing provider and vehicle creator manager
 * through the stored activity.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.View;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.Screenshot;
import com.pelmerio.drawbricks.building.ShareBuildingDialog;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.contentdialog.HistoryDialog;
import com.pelmerio.drawbricks.file.FileManager;

public class VehicleCreatorMenu extends CustomContentDialog {
    private final MainActivity activity;

    public VehicleCreatorMenu(MainActivity activity) {
        super(activity,
                R.layout.vehicle_creator_menu, true);
        // The field is assigned before create() runs, so the listener and show() always read a
        // non-null activity.
        this.activity = activity;
        create();
    }

    @Override
    public void create() {
        // Both containers share this one listener, and any view id not matched by the switch falls
        // through to the dismiss at the end.
        final View.OnClickListener onClickListener = view -> {
            final int viewId = view.getId();

            switch (viewId) {
                case R.id.MIClear:
                    // Clearing runs only inside the confirmation callback, which resets the
                    // selected tool before removing the pieces.
                    show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_clear_all_pieces,
                            confirmed -> {
                                activity.setDefaultToolSelected();
                                activity.clear();
                                return true;
                            });
                    break;
                case R.id.MISave:
                    // The callback runs once the asynchronous save reports back. It resets the
                    // tool and closes the preloader whether the save succeeded or not, and shows
                    // the success toast only when it did.
                    activity.fileManager.saveAsync(success -> {
                        activity.setDefaultToolSelected();
                        activity.preloaderDialog.close();

                        if (success) {
                            AppUtils.showToast(activity, R.string.successfully_saved_file);
                        }
                    });
                    break;
                case R.id.MIMirrorVehicle:
                    activity.getVehicleCreatorManager().initMirrorVehicle();
                    break;
                case R.id.MITestVehicle:
                    activity.getVehicleCreatorManager().showStageSelectDialog();
                    break;
                case R.id.MIShareBuilding:
                    new ShareBuildingDialog(activity).show();
                    break;
                case R.id.MIScreenshot:
                    Screenshot.take(activity, bitmap -> {
                        FileManager.shareImage(activity, bitmap);
                        return true;
                    });
                    break;
                case R.id.MIExit:
                    // Passing null to the vehicle creator manager setter is how this menu leaves
                    // the vehicle creator.
                    activity.setVehicleCreatorManager(null);
                    break;

                // Quick menu
                case R.id.BTResetView:
                    activity.getOrbitControls().reset();
                    activity.render();
                    break;
                case R.id.BTUndo:
                    activity.historyManager.undo();
                    break;
                case R.id.BTRedo:
                    activity.historyManager.redo();
                    break;
                case R.id.BTHistory:
                    new HistoryDialog(activity).show();
                    break;
            }

            // dismiss runs after every click, whatever the id, right after the chosen action has
            // been started.
            dismiss();
        };

        setViewsOnClickListener(findViewById(R.id.LLMenuList), onClickListener);
        setViewsOnClickListener(findViewById(R.id.LLQuickMenu), onClickListener);

        loadAdView();

        created = true;
    }

    @Override
    public void show() {
        // No ads
        if (activity.billingProvider.isNoAdsPurchased()) {
            // The ad container is only ever hidden here and is never made visible again by this
            // method.
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }

        // Share building
        View shareBuilding = findViewById(R.id.MIShareBuilding);
        // The share entry is hidden first and then shown if any of the three purchases is owned,
        // so its state is recomputed on every show.
        shareBuilding.setVisibility(View.GONE);

        if (activity.billingProvider.isNoAdsPurchased() || activity.billingProvider.isPremiumPack1Purchased() ||
                activity.billingProvider.isPremiumPack2Purchased()) {
            shareBuilding.setVisibility(View.VISIBLE);
        }

        // Quick menu
        AppUtils.setButtonEnabled(findViewById(R.id.BTUndo), activity.historyManager.canUndo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTRedo), activity.historyManager.canRedo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTHistory), !activity.historyManager.isEmpty());

        // The superclass show is called last, so the dialog first appears with the visibility and
        // enabled states already set.
        super.show();
    }
}
