// Stand-in for Google Mobile Ads (not served by any registry, see README).
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

    }

    public void onAdShowedFullScreenContent() {

    }

    public void onAdDismissedFullScreenContent() {

    }
}
