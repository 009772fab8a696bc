/*
 * Makes a single static call. MobileAds.initialize gets the application context instead of the
 * activity, so the SDK setup is not tied to the splash activity.
 */
package startup;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

/**
 * Work the splash starts before its ads are loaded: the Mobile Ads SDK is initialised.
 */
public class SplashInitializer {
    public static void init(Activity activity) {
        MobileAds.initialize(activity.getApplicationContext());
    }
}
