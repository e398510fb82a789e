// Stand-in for Google Mobile Ads (not served by any registry, see README): a request for an ad,
// with no targeting.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    /**
     * The error code of a request that found no ad.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
