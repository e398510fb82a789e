/*
 * Publishes the building currently open in MainActivity. The dialog shows the piece count, a
 * screenshot preview and a button that opens the user's uploaded buildings after login. Tapping
 * the screenshot area hides the dialog, takes a screenshot, scales it, shows the preview and then
 * shows the dialog again. upload first checks for pieces, then a name, then a screenshot. After
 * login it sends the name, app version, id token, the screenshot as base64 WEBP at quality 70, the
 * building JSON compressed with BZip2, and the purchase state to upload_building.php. It then
 * turns the reply code into an alert message or a success toast.
 */
package com.pelmerio.drawbricks.building;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.LoginManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.app.Screenshot;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareBuildingDialog extends CustomContentDialog {

    private final MainActivity activity;
    /**
     * Null until a screenshot is taken, and reset on every create(); upload refuses to run while
     * it is null.
     */
    private Bitmap screenshotImage;

    public ShareBuildingDialog(MainActivity activity) {
        super(activity, R.layout.share_building_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        int pieceCount = activity.getPieceCount();
        TextView pieceCountTextView = findViewById(R.id.TVPieceCount);
        pieceCountTextView.setText(pieceCount + " " + activity.getString(R.string.pieces));

        // Refresh purchase list.
        activity.getBillingManager().queryPurchases();

        // Add event listeners.
        findViewById(R.id.BTUploadedBuildings).setOnClickListener(v -> {
            // A null account opens nothing, but the dialog is dismissed either way.
            LoginManager.login(activity, false, signInAccount -> {
                if (signInAccount != null) {
                    Intent intent = new Intent(activity, BuildingsActivity.class);
                    // The three purchase flags, the uploaded_buildings switch and the id token all
                    // travel to BuildingsActivity as intent extras.
                    intent.putExtra("no_ads_purchased", activity.billingProvider.isNoAdsPurchased());
                    intent.putExtra("premium_pack1_purchased", activity.billingProvider.isPremiumPack1Purchased());
                    intent.putExtra("premium_pack2_purchased", activity.billingProvider.isPremiumPack2Purchased());
                    intent.putExtra("uploaded_buildings", true);
                    intent.putExtra("id_token", signInAccount.getIdToken());
                    activity.startActivity(intent);
                }
                dismiss();
                return true;
            });
        });
        screenshotImage = null;
        findViewById(R.id.FLScreenshot).setOnClickListener(v -> {
            // An empty scene is rejected before any screenshot is taken.
            if (!activity.hasObjects()) {
                AppUtils.showToast(activity, R.string.your_building_has_no_pieces);
                return;
            }
            // The dialog is closed while Screenshot.take runs, and show() in the callback brings
            // it back with the preview set.
            dismiss();
            Screenshot.take(activity, image -> {
                // The captured image goes through ImageUtils with the arguments 320 and 0; the
                // scaled result is what gets uploaded.
                screenshotImage = ImageUtils.createScaledBitmap(image, 320, 0);
                ((ImageView) findViewById(R.id.ImageView)).setImageBitmap(screenshotImage);
                show();
                return true;
            });
        });
        findViewById(R.id.BTConfirm).setOnClickListener(v -> upload());
        created = true;
    }

    private void upload() {
        final String name = ((EditText) findViewById(R.id.ETName)).getText().toString().trim();
        // The checks run in a fixed order (pieces, then name, then screenshot), and only the first
        // one that fails shows a message.
        if (!activity.hasObjects()) {
            AppUtils.showToast(activity, R.string.your_building_has_no_pieces);
            return;
        }
        if (name.isEmpty()) {
            ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.you_need_to_provide_a_name);
            return;
        }
        if (screenshotImage == null) {
            ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.you_need_to_provide_a_screenshot);
            return;
        }
        LoginManager.login(activity, true, signInAccount -> {
            // Encoding and compression happen inside the login callback, so no work is done if
            // login never calls back.
            final String imageData = ImageUtils.base64Encode(screenshotImage, Bitmap.CompressFormat.WEBP, 70);
            final String buildingData = BZip2Utils.compress(activity.fileManager.generateJSONObject(true).toString());
            RequestParams params = new RequestParams();
            params.put("name", name);
            params.put("app_version", AppUtils.getVersionCode(activity));
            params.put("id_token", signInAccount.getIdToken());
            params.put("image_data", imageData);
            params.put("building_data", buildingData);
            params.put("purchases", activity.billingProvider.toJSONString());
            RestClient.post("upload_building.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A code of 0 or below leaves msg null and shows the success toast. Codes
                        // 122, 123 and 125 put the server's "msg" text into their strings, code
                        // 126 also looks up a piece image, and any other positive code gets the
                        // generic message.
                        int code = response.getInt("code");
                        // "msg" is read before the code is checked, so a reply without it goes to
                        // the catch block and shows the generic alert even when the code is 0.
                        String errorMessage = response.getString("msg");
                        String msg = null;
                        Bitmap image = null;
                        if (code == 102) {
                            msg = activity.getString(R.string.msg_response_code_102);
                        } else if (code == 120) {
                            msg = activity.getString(R.string.msg_response_code_120);
                        } else if (code == 121) {
                            msg = activity.getString(R.string.msg_response_code_121);
                        } else if (code == 122) {
                            msg = activity.getString(R.string.msg_response_code_122, errorMessage);
                        } else if (code == 123) {
                            msg = activity.getString(R.string.msg_response_code_123, errorMessage);
                        } else if (code == 125) {
                            msg = activity.getString(R.string.msg_response_code_125, errorMessage);
                        } else if (code == 126) {
                            msg = activity.getString(R.string.msg_response_code_126);
                            // For code 126 the server's "msg" is read as a piece id, and that
                            // piece's image is attached to the alert.
                            image = activity.getPieceHelper().getPieceById(Integer.parseInt(errorMessage)).getImage();
                        } else if (code > 0) {
                            msg = activity.getString(R.string.something_went_wrong);
                        }

                        if (msg != null) {
                            ContentDialog dialog = ContentDialog.show(activity, ContentDialog.Type.ALERT, msg);
                            if (image != null) {
                                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), image);
                                TextView textView = dialog.findViewById(R.id.TextView);
                                // The piece image is placed at the end side of the alert's text.
                                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                            }
                        } else {
                            AppUtils.showToast(activity, R.string.your_building_has_been_successfully_shared);
                        }
                        activity.simplePreloaderDialog.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                        activity.simplePreloaderDialog.close();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                    activity.simplePreloaderDialog.close();
                }
            });
            return true;
        });
        // The dialog closes right after login is requested and does not wait for the upload reply,
        // which is reported through separate alerts or a toast.
        dismiss();
    }
}
