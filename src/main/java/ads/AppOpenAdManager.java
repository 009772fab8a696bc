/*
 * Loads and shows one app-open ad for a single activity, choosing personalized or non-personalized
 * requests from the stored consent flag. loadAd starts a request unless one is pending or a fresh
 * ad is held, and the load callback stores the ad and its load time. showAd displays the ad only
 * while it is under four hours old. On dismissal the ad is cleared and the close listener is told,
 * so the caller can continue and later load again.
 */
package ads;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenAdManager {

    // Load states
    private static final int STATE_NONE = 0;
    /**
     * These values are only compared with each other; loadAd reads just the loading value to
     * refuse a second request.
     */
    private static final int STATE_LOADED = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_LOADING = 4;

    private int state = STATE_NONE;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final Activity activity;
    private long loadTime = 0;
    /**
     * Static, so the flag is shared by every instance and a second manager will not show over an
     * ad already on screen.
     */
    private static boolean isShowing = false;
    String TAG = "APP_OPEN";
    AdSettings settings;
    private AdCloseListener listener;

    public AppOpenAdManager(Activity activity, AdCloseListener listener) {
        this.activity = activity;
        settings=new AdSettings(activity);
        this.listener = listener;
    }

    private AdRequest buildAdRequest() {
        AdRequest adRequest;
        if (settings.isConsentGiven()) {
            adRequest = new AdRequest.Builder().build();
            Log.e(TAG, "is loding = Personalized ads");
        } else {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(
                            AdMobAdapter.class,
                            settings.getNpaBundle()
                    ).build();
            Log.e(TAG, "is loding = Non-Personalized ads");
        }
        return adRequest;
    }

    /**
     * Compares milliseconds since the last load with numHours times 3,600,000; for 4 hours the
     * limit is 14,400,000 ms.
     */
    private boolean isFresh(long numHours) {
        return (new Date().getTime() - loadTime) < (numHours * 3600000);
    }

    public void loadAd(String adUnitId) {
        // If an existing ad is already being fetched or available, don't start a new request.
        if (isAdAvailable() || state == STATE_LOADING) return;
        state = STATE_LOADING;

        // Define a callback for when the ad is loaded.
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Leaving the loading state lets the next loadAd call try again.
                state = STATE_FAILED;
                Log.e(TAG, "LoadAdError" + loadAdError.getMessage());
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                state = STATE_LOADED;
                appOpenAd = ad;
                // Recorded so isAdAvailable expires the ad four hours after this load, after which
                // loadAd will fetch a replacement.
                loadTime = new Date().getTime();
                Log.e(TAG, "Loaded");
            }
        };

        AppOpenAd.load(activity, adUnitId, buildAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && isFresh(4);
    }

    public void showAd() {
        if (isShowing) return;
        if (!isAdAvailable()) return;

        Log.e(TAG, "SHOW");
        appOpenAd.show(activity);
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();

                // Clearing the ad and resetting the state lets the next loadAd start a fresh
                // request.
                appOpenAd = null;
                isShowing = false;
                state = STATE_NONE;
                listener.onClosed();

            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                // The ad is not cleared here, so a later showAd may try it again while it is still
                // fresh.
                listener.onClosed();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                isShowing = true;
            }
        });
    }

    public void showAdOnResume() {
        showAd();
    }

    public interface AdCloseListener {
        void onClosed();
    }
}
