// Stand-in for Google Sign-In (not served by any registry, see README): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(@NonNull Context context, @NonNull GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The account that signed in last, or a failure with SIGN_IN_REQUIRED.
     */
    @NonNull
    public Task<GoogleSignInAccount> silentSignIn() {
        final GoogleSignInAccount account = GoogleSignInAccount.from(GoogleSignIn.preferences(context));
        if (account == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
        }
        return Tasks.forResult(account);
    }

    /**
     * Starts SignInActivity, which returns the signed-in account as its result.
     */
    @NonNull
    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class);
    }
}
