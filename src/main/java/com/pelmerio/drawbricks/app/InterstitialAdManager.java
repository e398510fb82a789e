/*
 * Loads and shows one full-screen interstitial ad at a time. An ad is shown only after a
 * per-caller counter stored in default SharedPreferences reaches a target. load requests the next
 * ad and keeps it in interstitialAd, with the loading flag allowing only one request in flight.
 * show either displays the ad or increments the counter and calls the listener at once. When the
 * ad is dismissed or fails to show, onAdClosed starts the next load, resets that caller's counter
 * and notifies the listener.
 */
package com.pelmerio.drawbricks.app;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.pelmerio.drawbricks.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {
    private final Activity activity;
    private final SharedPreferences preferences;
    private InterstitialAd interstitialAd;
    private String prefKey;
    private OnAdCloseListener onAdCloseListener;
    private boolean enabled = true;
    private boolean loading = false;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Removes a counter stored under one shared key; counters are now kept per prefix.
        if (preferences.contains("interstitial_ad_show_count")) {
            preferences.edit().remove("interstitial_ad_show_count").apply();
        }
    }

    private void onAdClosed() {
        load();
        // prefKey is the key set by the most recent show call.
        preferences.edit().putInt(prefKey, 0).apply();
        if (onAdCloseListener != null) {
            // The listener always receives false here. It is cleared so it fires only once.
            onAdCloseListener.onAdClose(false);
            onAdCloseListener = null;
        }
    }

    public void load() {
        try {
            if (!enabled || loading) {
                return;
            }
            // Any previous ad is dropped before the new request starts.
            interstitialAd = null;
            loading = true;
            InterstitialAd.load(activity, activity.getString(R.string.admob_unit_id_interstitial),
                    new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    onAdClosed();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // The reference is cleared once the ad is shown, so the same
                                    // ad cannot be shown twice. The next ad comes from load in
                                    // onAdClosed.
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    onAdClosed();
                                }
                            });
                            interstitialAd = ad;
                            loading = false;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            interstitialAd = null;
                            loading = false;
                        }
                    });
        } catch (Exception ignored) {
            // If the SDK call throws, loading is reset so later calls can retry.
            loading = false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public InterstitialAdManager show(String prefPrefix, int targetAttemptCount,
                                      OnAdCloseListener onAdCloseListener) {
        prefKey = prefPrefix + "_ad_show_count";
        this.onAdCloseListener = onAdCloseListener;
        try {
            if (enabled) {
                // With a target of 3, calls that find counts 0, 1 and 2 raise the count to 1, 2
                // and 3 and skip. The fourth call finds 3 and shows the ad if one is loaded.
                // Without a loaded ad, the count keeps rising.
                int attemptCount = preferences.getInt(prefKey, 0);
                if (interstitialAd != null && attemptCount >= targetAttemptCount) {
                    // The listener is kept and called later by onAdClosed.
                    interstitialAd.show(activity);
                    return this;
                } else {
                    preferences.edit().putInt(prefKey, ++attemptCount).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when disabled, not shown, or on an error: the listener gets false right away.
        if (onAdCloseListener != null) {
            onAdCloseListener.onAdClose(false);
            this.onAdCloseListener = null;
        }
        return this;
    }

    public interface OnAdCloseListener {
        void onAdClose(boolean completed);
    }

}
