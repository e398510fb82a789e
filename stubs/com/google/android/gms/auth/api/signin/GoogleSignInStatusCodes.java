// Stand-in for Google Sign-In (not served by any registry, see README).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {

    /**
     * No account has signed in yet: the sign-in intent is needed.
     */
    public static final int SIGN_IN_REQUIRED = 4;
    /**
     * The sign-in screen returned no account.
     */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
