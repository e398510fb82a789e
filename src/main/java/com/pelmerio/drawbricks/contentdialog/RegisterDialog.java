/*
 * Registration form for a signed-in Google account: it shows the account's email, a terms line
 * with links, and a username field. On confirm, register() checks the username locally and posts
 * it with the account's ID token to create_user_account.php. It closes the dialog without waiting
 * for the reply. The response handler shows an alert on error codes or failure, and on success
 * passes the account to the callback given to show(callback).
 */
package com.pelmerio.drawbricks.contentdialog;

import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.RestClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDialog extends CustomContentDialog {
    private final BaseActivity activity;
    private final GoogleSignInAccount account;
    /**
     * Set by show(callback) and cleared after its first successful use, so one registration
     * triggers it once.
     */
    private Callback<GoogleSignInAccount> onSuccessCallback;

    public RegisterDialog(BaseActivity activity, GoogleSignInAccount account) {
        super(activity, R.layout.register_dialog);
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void create() {
        // Register information
        ((EditText) findViewById(R.id.ETEmail)).setText(account.getEmail());

        // Terms of use and privacy policy links
        String termsOfUse = "<a href=\"" + RestClient.getBaseUrl() + "terms_of_use.html\">" + activity.getString(R.string.terms_of_use) + "</a>";
        String privacyPolicy = "<a href=\"" + RestClient.getBaseUrl() + "privacy_policy.html\">" + activity.getString(R.string.privacy_policy) + "</a>";
        String termsLinks = activity.getString(R.string.by_clicking_register_you_are_agreeing_to_the_terms, termsOfUse, privacyPolicy);
        TextView textView = findViewById(R.id.TVTerms);
        // Both branches make the links clickable. API level N and later use the fromHtml overload
        // that takes a mode flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(termsLinks, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(termsLinks));
        }

        // Register button
        findViewById(R.id.BTConfirm).setOnClickListener(view -> register());

        created = true;
    }

    private void register() {
        String username = ((EditText) findViewById(R.id.ETUsername)).getText().toString().trim();

        if (username.isEmpty()) {
            show(activity, Type.ALERT, R.string.you_need_to_provide_a_username);
            return;
        }

        // Checks run in this order, so the first failing rule picks the alert. "a-b" gets the
        // letters-and-numbers message, "ab" the length one, "_abc" the start/end one and "a_b_c"
        // the single-underscore one. "ab_c" passes all five.
        if (!username.matches("[a-zA-Z0-9_]+")) {
            show(activity, Type.ALERT, R.string.username_must_be_only_letters_and_numbers);
            return;
        }

        if (username.length() < 3 || username.length() > 20) {
            show(activity, Type.ALERT, R.string.username_must_be_3_to_20_characters);
            return;
        }

        if (username.startsWith("_") || username.endsWith("_")) {
            show(activity, Type.ALERT, activity.getString(R.string.usernames_cannot_start_or_end_with, "_"));
            return;
        }

        if (StringUtils.countChars(username, '_') > 1) {
            show(activity, Type.ALERT, activity.getString(R.string.usernames_can_have_at_most_one, "_"));
            return;
        }

        // Prepare data to send to the server
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("id_token", account.getIdToken());

        // The response handlers below close the preloader, except on success with a callback set,
        // where this code leaves it open.
        activity.simplePreloaderDialog.show();

        RestClient.post("create_user_account.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // Code 124 has its own message, any other positive code is a generic error,
                    // and zero or below counts as success.
                    if (code == 124) {
                        show(activity, Type.ALERT, R.string.msg_response_code_124);
                        activity.simplePreloaderDialog.close();
                    } else if (code > 0) {
                        show(activity, Type.ALERT, R.string.something_went_wrong);
                        activity.simplePreloaderDialog.close();
                    } else {
                        if (onSuccessCallback != null) {
                            onSuccessCallback.call(account);
                            onSuccessCallback = null;
                        } else {
                            activity.simplePreloaderDialog.close();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    show(activity, Type.ALERT, R.string.something_went_wrong);
                    activity.simplePreloaderDialog.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                show(activity, Type.ALERT, R.string.something_went_wrong);
                activity.simplePreloaderDialog.close();
            }
        });

        // The dialog closes right after the request is sent, so the reply is handled while it is
        // already dismissed.
        dismiss();
    }

    /**
     * Stores the callback before showing, so it is in place when the server reply arrives.
     */
    public void show(Callback<GoogleSignInAccount> callback) {
        onSuccessCallback = callback;
        show();
    }
}
