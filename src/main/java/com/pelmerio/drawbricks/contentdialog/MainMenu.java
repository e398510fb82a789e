/*
 * Main menu with quick history buttons, file, tool and store actions, and a banner ad. create()
 * wires one listener to both button containers and starts loading the ad. Every click runs its
 * action and then dismisses the menu. show() refreshes, on each opening, which buttons are visible
 * or enabled based on purchases and the edit history.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.TerrainGeneratorActivity;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.app.Screenshot;
import com.pelmerio.drawbricks.building.ShareBuildingDialog;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

public class MainMenu extends CustomContentDialog {
    private final MainActivity activity;

    public MainMenu(MainActivity activity) {
        // The third argument is the landscape flag passed on to the base dialog.
        super(activity, R.layout.main_menu, true);
        this.activity = activity;
        // Built at construction, so the views and ad exist before show() changes their visibility.
        create();
    }

    @Override
    public void create() {
        View.OnClickListener onClickListener = view -> {
            final int viewId = view.getId();
            if (viewId == R.id.BTUndo) {
                this.activity.historyManager.undo();
            } else if (viewId == R.id.BTRedo) {
                this.activity.historyManager.redo();
            } else if (viewId == R.id.BTHistory) {
                new HistoryDialog(activity).show();
            } else if (viewId == R.id.BTResetView) {
                this.activity.getOrbitControls().reset();
                this.activity.render();
            } else if (viewId == R.id.MIScreenshot) {
                Screenshot.take(this.activity, bitmap -> {
                    FileManager.shareImage(this.activity, bitmap);
                    return true;
                });
            } else if (viewId == R.id.MICreateVehicle) {
                this.activity.setVehicleCreatorManager(new VehicleCreatorManager(activity));
            } else if (viewId == R.id.MIOpen) {
                Intent intent = new Intent(activity, UserGalleryActivity.class);
                intent.setAction("open_file");
                // Open and Append use the same gallery screen, told apart by the intent action. A
                // null result means nothing was picked, so the scene is left untouched.
                // "is_vehicle" defaults to false when the extra is missing.
                AppUtils.startActivityForResult(activity, "OPEN_FILE", intent, resultIntent -> {
                    if (resultIntent != null) {
                        activity.openFile(resultIntent.getStringExtra("filename"), resultIntent.getBooleanExtra("is_vehicle", false));
                    }
                    return true;
                });
            } else if (viewId == R.id.MISave) {
                // The default tool is selected before saving. The save callback closes the
                // activity's preloader and shows a toast only when saving succeeded.
                this.activity.setDefaultToolSelected();
                this.activity.fileManager.saveAsync(success -> {
                    activity.preloaderDialog.close();
                    if (success) {
                        AppUtils.showToast(activity, R.string.successfully_saved_file);
                    }
                });
            } else if (viewId == R.id.MIShareBuilding) {
                new ShareBuildingDialog(activity).show();
            } else if (viewId == R.id.MITerrainGenerator) {
                Intent intent = new Intent(activity, TerrainGeneratorActivity.class);
                AppUtils.startActivityForResult(activity, "GENERATE_TERRAIN", intent, resultIntent -> {
                    if (resultIntent != null) {
                        // The terrain manager is built from the generator screen's returned
                        // intent, and only when one came back.
                        activity.createTerrainManager(resultIntent);
                    }
                    return true;
                });
            } else if (viewId == R.id.MIClear) {
                ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_clear_all_pieces, responseText -> {
                    activity.setDefaultToolSelected();
                    activity.clear();
                    return true;
                });
            } else if (viewId == R.id.MIAppend) {
                Intent intent = new Intent(activity, UserGalleryActivity.class);
                intent.setAction("append_file");
                AppUtils.startActivityForResult(activity, "APPEND_FILE", intent, resultIntent -> {
                    if (resultIntent != null) {
                        activity.appendFile(resultIntent.getStringExtra("filename"), resultIntent.getBooleanExtra("is_vehicle", false));
                    }
                    return true;
                });
            } else if (viewId == R.id.MIStore) {
                // The preloader covers the asynchronous product query. Its result is handled on
                // the UI thread. The store opens only when billing answers OK and returns at least
                // one product; otherwise a "store unavailable" toast is shown.
                activity.preloaderDialog.show();
                activity.getBillingManager().queryProductDetailsAsync((billingResult, queryProductDetailsResult) -> {
                    activity.runOnUiThread(() -> {
                        activity.preloaderDialog.close();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !queryProductDetailsResult.getProductDetailsList().isEmpty()) {
                            new StoreDialog(activity, queryProductDetailsResult.getProductDetailsList()).show();
                        } else {
                            AppUtils.showToast(activity, R.string.store_unavailable);
                        }
                    });
                });
            } else if (viewId == R.id.MIAbout) {
                new AboutDialog(activity).show();
            } else if (viewId == R.id.MIDevelopmentMenu) {
                new DevelopmentMenu(this.activity).show();
            } else if (viewId == R.id.MIHelp) {
                // Opens the help page under the REST client's base URL in an external viewer.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RestClient.getBaseUrl() + "help.php"));
                activity.startActivity(intent);
            } else if (viewId == R.id.MISceneTheme) {
                new SceneThemeDialog(activity, activity.getSceneThemeHelper()).show();
            }
            // Runs after every branch, so the menu closes whether or not the action opened another
            // screen or dialog.
            dismiss();
        };
        setViewsOnClickListener(findViewById(R.id.LLMenuList), onClickListener);
        setViewsOnClickListener(findViewById(R.id.LLQuickMenu), onClickListener);
        loadAdView();
        created = true;
    }

    @Override
    public void show() {
        // Hides the ad container when the no-ads purchase is present. Nothing here makes it
        // visible again.
        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }

        View shareBuildingButton = findViewById(R.id.MIShareBuilding);
        // The share button is hidden first and shown again only if either the no-ads purchase or
        // premium pack 1 is owned, so its state is recomputed on every show.
        shareBuildingButton.setVisibility(View.GONE);
        if (activity.billingProvider.isNoAdsPurchased() || activity.billingProvider.isPremiumPack1Purchased()) {
            shareBuildingButton.setVisibility(View.VISIBLE);
        }

        // Undo, redo and history are enabled from the history manager's current state each time
        // the menu opens.
        AppUtils.setButtonEnabled(findViewById(R.id.BTUndo), activity.historyManager.canUndo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTRedo), activity.historyManager.canRedo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTHistory), !activity.historyManager.isEmpty());

        super.show();
    }
}
