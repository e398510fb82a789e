// Stand-in for Google Mobile Ads (not served by any registry, see README).
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class LoadAdError extends AdError {

    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        super(code, message, domain);
    }
}
