// Stand-in for Google Sign-In's sign-in screen (not served by any registry, see README): signs in
// the one local account, keeps it for silent sign-in and returns it as the result, without
// showing anything.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GoogleSignInAccount account = new GoogleSignInAccount("local-player", "player@localhost", "Player");
        account.putInto(GoogleSignIn.preferences(this));
        final Intent data = new Intent();
        account.putInto(data);
        setResult(RESULT_OK, data);
        finish();
    }
}
