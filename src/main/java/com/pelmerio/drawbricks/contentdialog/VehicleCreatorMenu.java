/*
 * Menu dialog in which every CustomTextView child shares one click handler that dispatches on the
 * view id. The actions are: clear all pieces after a confirmation, save asynchronously with a
 * toast on success, share, test the vehicle after an interstitial ad, reset the camera, or exit
 * the activity. Every click closes the menu, whichever item it was. The ad container is hidden on
 * each show when the no-ads purchase is owned.
 */
package com.pelmerio.drawbricks.contentdialog;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.VehicleCreatorActivity;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.app.InterstitialAdManager;
import com.pelmerio.bricks3dengine.widget.CustomTextView;

public class VehicleCreatorMenu extends ContentDialog {
    private final VehicleCreatorActivity activity;

    public VehicleCreatorMenu(VehicleCreatorActivity activity) {
        super(activity, R.layout.vehicle_creator_menu);
        this.activity = activity;
        // The views are wired as soon as the dialog is constructed, and create then sets the
        // inherited created flag.
        create();
    }

    @Override
    public void create() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FileManager fileManager = activity.getFileManager();
                switch (v.getId()) {
                    case R.id.MIClear:
                        // The pieces are cleared only if the user confirms in a second dialog.
                        // Returning true from that dialog signals that the confirmation was
                        // handled.
                        ContentDialog.show(activity, R.string.do_you_want_to_clear_all_pieces,
                                new OnConfirmListener() {
                                    @Override
                                    public boolean onConfirm(Object extra) {
                                        activity.setDefaultToolSelected();
                                        activity.clear();
                                        return true;
                                    }
                                });
                        break;
                    case R.id.MISave:
                        // When the save finishes, the default tool is reselected whatever the
                        // outcome, but the toast appears only on success.
                        fileManager.saveAsync(new FileManager.OnFileOperationTaskListener() {
                            @Override
                            public void onPostExecute(boolean success) {
                                activity.setDefaultToolSelected();
                                if (success) {
                                    Toast.makeText(activity, R.string.successfully_saved_file, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    case R.id.MIShare:
                        fileManager.share();
                        break;
                    case R.id.MITestVehicle:
                        // With no objects placed, nothing happens except the dismiss below.
                        if (activity.hasObjects()) {
                            final InterstitialAdManager interstitialAdManager = activity.getInterstitialAdManager();
                            // Ads are disabled for buyers of the no-ads purchase. The vehicle test
                            // starts from the close callback either way.
                            interstitialAdManager.setEnabled(!activity.getBillingProvider().isNoAdsPurchased());
                            interstitialAdManager.show(new InterstitialAdManager.OnAdCloseListener() {
                                @Override
                                public void onAdClose(boolean mainAd) {
                                    // By the time this runs, the menu has usually been dismissed
                                    // already by the call after the switch.
                                    dismiss();
                                    activity.testVehicle();
                                }
                            });
                        }
                        break;
                    case R.id.MIResetView:
                        activity.getOrbitControls().reset();
                        activity.render();
                        break;
                    case R.id.MIExit:
                        activity.finish();
                        break;
                }
                // Runs for every item, including unmatched ids, so the menu closes at once even
                // while a save or an ad is still pending.
                dismiss();
            }
        };

        LinearLayout menuList = (LinearLayout) findViewById(R.id.LLMenuList);
        // Only CustomTextView children get the handler, so other children in the list stay inert.
        for (int i = 0; i < menuList.getChildCount(); i++) {
            if (menuList.getChildAt(i) instanceof CustomTextView) {
                menuList.getChildAt(i).setOnClickListener(onClickListener);
            }
        }

        loadAds();

        created = true;
    }

    @Override
    public void show() {
        // Checked on every show, so a purchase made after the menu was built hides the ads the
        // next time it opens.
        if (activity.getBillingProvider().isNoAdsPurchased()) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }
        super.show();
    }
}
