// Stand-in for Google Sign-In (not served by any registry, see README): a signed-in account. The
// id token is "local:" followed by the account's email, so that a server stand-in can tell who
// calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleSignInAccount {

    private static final String KEY_ID = "sign_in_account_id";
    private static final String KEY_EMAIL = "sign_in_account_email";
    private static final String KEY_DISPLAY_NAME = "sign_in_account_display_name";

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(@NonNull String id, @NonNull String email, @NonNull String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getIdToken() {
        return "local:" + email;
    }

    /**
     * Null when the intent or preferences hold no account.
     */
    @Nullable
    static GoogleSignInAccount from(@Nullable Intent intent) {
        if (intent == null || !intent.hasExtra(KEY_ID)) {
            return null;
        }
        return new GoogleSignInAccount(intent.getStringExtra(KEY_ID), intent.getStringExtra(KEY_EMAIL),
                intent.getStringExtra(KEY_DISPLAY_NAME));
    }

    @Nullable
    static GoogleSignInAccount from(@NonNull SharedPreferences preferences) {
        if (!preferences.contains(KEY_ID)) {
            return null;
        }
        return new GoogleSignInAccount(preferences.getString(KEY_ID, ""), preferences.getString(KEY_EMAIL, ""),
                preferences.getString(KEY_DISPLAY_NAME, ""));
    }

    void putInto(@NonNull Intent intent) {
        intent.putExtra(KEY_ID, id).putExtra(KEY_EMAIL, email).putExtra(KEY_DISPLAY_NAME, displayName);
    }

    void putInto(@NonNull SharedPreferences preferences) {
        preferences.edit().putString(KEY_ID, id).putString(KEY_EMAIL, email)
                .putString(KEY_DISPLAY_NAME, displayName).apply();
    }
}
