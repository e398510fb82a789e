/*
 * Report form for one building: the user picks a reason from a combo box and may add a
 * description. report() rejects the placeholder reason and then has LoginManager log in. With the
 * returned account, it posts the ID token, building id, reason value and description to
 * report_building.php. A thank-you toast or an alert follows.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.EditText;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.LoginManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuildingDialog extends CustomContentDialog {
    private final BaseActivity activity;
    private final String buildingId;

    public ReportBuildingDialog(BaseActivity activity, String buildingId) {
        super(activity, R.layout.report_building_dialog);
        this.activity = activity;
        this.buildingId = buildingId;
    }

    @Override
    public void create() {
        ComboBox comboBox = findViewById(R.id.ComboBox);

        // Value "0" is the "select" placeholder that report() refuses; "1" and "2" are the reason
        // values sent to the server.
        comboBox.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.select), "0"),
                new ComboBox.DropdownItem(activity.getString(R.string.reason_sexual_content), "1"),
                new ComboBox.DropdownItem(activity.getString(R.string.reason_offensive), "2")
        });

        this.findViewById(R.id.BTConfirm).setOnClickListener(view -> report());

        created = true;
    }

    private void report() {
        ComboBox comboBox = findViewById(R.id.ComboBox);
        String type = comboBox.getSelectedItem().value;

        if (type.equals("0")) {
            show(activity, Type.ALERT, R.string.you_need_to_select_the_reason_for_reporting);
            return;
        }

        EditText editText = findViewById(R.id.EditText);
        // Reason and description are read before dismiss() and captured by the login callback,
        // which may run after the dialog is closed.
        String description = editText.getText().toString();

        LoginManager.login(activity, true, account -> {
            RequestParams params = new RequestParams();
            params.put("id_token", account.getIdToken());
            params.put("building_id", buildingId);
            params.put("type", type);
            params.put("description", description);

            RestClient.post("report_building.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("code") == 0) {
                            AppUtils.showToast(activity, R.string.thank_you_for_reporting);
                        } else {
                            show(activity, Type.ALERT, R.string.something_went_wrong);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The preloader closes after the try block, so it also closes when reading the
                    // response code throws, though no alert is shown then.
                    activity.simplePreloaderDialog.close();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                    show(activity, Type.ALERT, R.string.something_went_wrong);
                    activity.simplePreloaderDialog.close();
                }
            });

            return true;
        });

        // The dialog closes as soon as login is started, without waiting for the report to be
        // sent.
        dismiss();
    }
}
