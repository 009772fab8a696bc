// Stand-in for the Google Mobile Ads SDK (not served by any registry): real class and member
// names, no network work; only the members this app uses.
package com.google.android.gms.ads.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.regex.Pattern;

/**
 * Not an SDK class: the plumbing shared by the stand-in formats. Every callback is posted to the
 * main looper, never run inside the call that caused it, as the SDK delivers them.
 */
public final class StandInAds {
    public static final String DOMAIN = "com.google.android.gms.ads";
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private StandInAds() {
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The error the SDK reports for an ad unit id it refuses, or null for one it accepts. */
    public static LoadAdError checkAdUnitId(String adUnitId) {
        if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) return null;
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                "Invalid request: invalid ad unit id \"" + adUnitId + "\"", DOMAIN);
    }

    /** Posts onAdLoaded(ad) for an accepted ad unit id, onAdFailedToLoad otherwise. */
    public static <T> void load(String adUnitId, final AdLoadCallback<T> callback, final T ad) {
        final LoadAdError error = checkAdUnitId(adUnitId);
        post(() -> {
            if (callback == null) return;
            if (error == null) callback.onAdLoaded(ad);
            else callback.onAdFailedToLoad(error);
        });
    }

    /** The show path of one full-screen ad object: it shows once, a second show fails. */
    public static final class FullScreen {
        private FullScreenContentCallback callback;
        private boolean used;

        public void setCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        /**
         * Posts onAdShowedFullScreenContent, then reward (if any), then
         * onAdDismissedFullScreenContent. The callback is read when each one is delivered, so
         * one set right after show() is still reached.
         */
        public void show(Runnable reward) {
            if (used) {
                final AdError reused = new AdError(1, "The ad has already been shown.", DOMAIN);
                post(() -> {
                    if (callback != null) callback.onAdFailedToShowFullScreenContent(reused);
                });
                return;
            }
            used = true;
            // onAdImpression is never sent here; the SDK sends it once the ad is seen.
            post(() -> {
                if (callback != null) callback.onAdShowedFullScreenContent();
            });
            // The reward is always granted here; the SDK grants it only after enough watching.
            if (reward != null) post(reward);
            // Dismissed follows at once here; the SDK sends it when the user closes the ad.
            post(() -> {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
        }
    }
}
