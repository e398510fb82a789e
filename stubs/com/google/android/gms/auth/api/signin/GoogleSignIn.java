// Stand-in for Google Sign-In (not served by any registry, see README): a local sign-in service.
// Silent sign-in fails with SIGN_IN_REQUIRED until an account has signed in through the sign-in
// intent (SignInActivity); the account is then kept in the app's private preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String PREFERENCES = "google_sign_in_stand_in";

    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Context context, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /**
     * Reads the result of the sign-in intent; fails with SIGN_IN_CANCELLED when it holds no
     * account.
     */
    @NonNull
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        final GoogleSignInAccount account = GoogleSignInAccount.from(data);
        if (account == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        return Tasks.forResult(account);
    }

    @NonNull
    static SharedPreferences preferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
