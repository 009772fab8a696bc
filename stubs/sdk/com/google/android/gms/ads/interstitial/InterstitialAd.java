// Stand-in for the Google Mobile Ads SDK (not served by any registry): real class and member
// names, no network work; only the members this app uses.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.internal.StandInAds;

public class InterstitialAd {
    private final StandInAds.FullScreen fullScreen = new StandInAds.FullScreen();

    InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        StandInAds.load(adUnitId, loadCallback, new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        fullScreen.setCallback(fullScreenContentCallback);
    }

    public void show(Activity activity) {
        // Nothing is drawn here; the SDK shows the ad over the activity.
        fullScreen.show(null);
    }
}
