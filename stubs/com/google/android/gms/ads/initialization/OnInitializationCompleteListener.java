// Stand-in for Google Mobile Ads (not served by any registry, see README).
package com.google.android.gms.ads.initialization;

import androidx.annotation.NonNull;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(@NonNull InitializationStatus initializationStatus);
}
