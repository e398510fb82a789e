/*
 * Google sign-in with optional server verification, reporting the account through a Callback.
 * login calls googleSignIn, which first tries a silent sign-in. It falls back to the interactive
 * sign-in activity only when Google reports SIGN_IN_REQUIRED, and passes null to the callback on
 * any other failure. With verify set, the account's ID token goes to the server, and the numeric
 * response code selects an alert, a register dialog, or passing the account on.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.RegisterDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginManager {

    public static void login(BaseActivity activity, boolean verify, final Callback<GoogleSignInAccount> callback) {
        googleSignIn(activity, account -> {
            // A null account shows a generic alert, and the caller's callback is never called.
            if (account == null) {
                ContentDialog.show(activity, ContentDialog.Type.ALERT,
                        activity.getString(R.string.something_went_wrong));
                return true;
            }
            if (verify) {
                verifyUserAccount(activity, account, callback);
            } else {
                callback.call(account);
            }
            return true;
        });
    }

    private static void googleSignIn(BaseActivity activity, final Callback<GoogleSignInAccount> callback) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_sign_in_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, options);
        // When a valid cached sign-in exists, the silent task can already be complete, and its
        // result is used at once. Otherwise a completion listener is attached.
        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            callback.call(task.getResult());
        } else {
            task.addOnCompleteListener(completedTask -> {
                try {
                    // getResult(ApiException.class) rethrows the task failure as ApiException so
                    // its status code can be checked.
                    callback.call(completedTask.getResult(ApiException.class));
                } catch (ApiException e) {
                    if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                        // Launches the interactive sign-in screen under the "LOGIN" key. A null
                        // result, or a failed account extraction, is reported to the callback as
                        // null.
                        AppUtils.startActivityForResult(activity, "LOGIN", googleSignInClient.getSignInIntent(),
                                result -> {
                                    if (result == null) {
                                        callback.call(null);
                                    } else {
                                        try {
                                            callback.call(GoogleSignIn.getSignedInAccountFromIntent(result)
                                                    .getResult(ApiException.class));
                                        } catch (ApiException ex) {
                                            callback.call(null);
                                        }
                                    }
                                    return true;
                                });
                    } else {
                        callback.call(null);
                    }
                }
            });
        }
    }

    private static void verifyUserAccount(BaseActivity activity, final GoogleSignInAccount account,
                                          final Callback<GoogleSignInAccount> callback) {
        // Every branch below closes the preloader, except success with a non-null callback, which
        // leaves it open while the callback runs.
        activity.simplePreloaderDialog.show();
        // The ID token is appended to the query string unencoded.
        RestClient.get("verify_user_account.php?id_token=" + account.getIdToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // Codes 120 and 130 have dedicated branches, and 130 hands the callback to
                    // RegisterDialog. Any other positive code is a generic error, and zero or
                    // below counts as verified.
                    switch (code) {
                        case 120:
                            ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.msg_response_code_120);
                            activity.simplePreloaderDialog.close();
                            break;
                        case 130:
                            new RegisterDialog(activity, account).show(callback);
                            activity.simplePreloaderDialog.close();
                            break;
                        default:
                            if (code > 0) {
                                ContentDialog.show(activity, ContentDialog.Type.ALERT,
                                        activity.getString(R.string.something_went_wrong));
                                activity.simplePreloaderDialog.close();
                            } else {
                                if (callback != null) {
                                    callback.call(account);
                                } else {
                                    activity.simplePreloaderDialog.close();
                                }
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ContentDialog.show(activity, ContentDialog.Type.ALERT,
                            activity.getString(R.string.something_went_wrong));
                    activity.simplePreloaderDialog.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On HTTP or network failure the callback is not called.
                ContentDialog.show(activity, ContentDialog.Type.ALERT,
                        activity.getString(R.string.something_went_wrong));
                activity.simplePreloaderDialog.close();
            }
        });
    }

}
