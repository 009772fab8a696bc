/*
 * Keeps one process-wide interstitial ad ready to show, loaded with the ad unit ID stored in
 * AdSettings and with personalized or non-personalized requests chosen by the stored consent flag.
 * init must run first, since it sets the context and settings that loadAd uses, and it starts the
 * first load. showAd either displays the loaded ad or calls the dismiss listener at once. After a
 * dismissal or failed show, the callbacks notify the listener and load the next ad. A failed load
 * is retried once, and the retry allowance is restored each time an ad is shown.
 */
package ads;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.ads.mediation.admob.AdMobAdapter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {
    /**
     * Set after the first failed load in a row, so a second failure stops automatic reloading;
     * showAd clears it.
     */
    private boolean hasRetried = false; // Initially, it's false
    /**
     * Guards loadAdIfIdle against starting a second request; cleared on load failure, dismissal or
     * failed show.
     */
    private boolean isLoading = false;
    private static InterstitialAdManager instance;
    
    Context context;
    private AdDismissListener dismissListener;
    private InterstitialAd interstitialAd;
    AdRequest adRequest;
    String TAG = "Interstitial_Ads";
    AdSettings settings;

    /**
     * Created lazily on the first call; every caller shares this instance and its loaded ad.
     */
    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public interface AdDismissListener {
        void onDismissed();
    }

    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public void init(Context context) {
        this.context = context;
        settings = new AdSettings(context);
        loadAd();
    }

    public void loadAdIfIdle() {
        if (!isLoading) {
            loadAd();
            Log.e(TAG, "is call to load");
        } else {
            Log.e(TAG, "is loding");
        }
    }


    /**
     * The listener is stored before show so the full-screen callbacks report to the latest caller;
     * without a loaded ad it is called immediately so the caller's flow continues.
     */
    public void showAd(final FragmentActivity activity, AdDismissListener listener) {
        if (isAdLoaded()) {
            Log.e(TAG, "showInterstitialAd");
            // Show the ad if it's ready.
            dismissListener = listener;
            hasRetried = false;
            interstitialAd.show(activity);
            // With no stored count this stores 3; otherwise it adds one to the stored value.
            settings.incrementInterstitialAdCount(2);
        } else {
            Log.e(TAG, "not showInterstitialAd");
            listener.onDismissed();
        }
    }

    public void loadAd() {
        isLoading = true;
        // The request type is chosen on every load, so a changed consent flag takes effect on the
        // next request.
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
        // Load an ad.
        InterstitialAd.load(context, settings.getStoredString(AdSettings.INTER_ID_KEY), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.e(TAG, loadAdError.getMessage());
                        interstitialAd = null;
                        isLoading = false;
                        // Example: the first failure sets hasRetried and loads again; if that also
                        // fails, no further request starts until showAd resets the flag and
                        // another load runs.
                        if (!hasRetried) {
                            hasRetried = true; // Mark that a retry has been attempted
                            loadAdIfIdle();
                            Log.e(TAG, "false one time load");
                        }else {
                            Log.e(TAG, "true no more load");
                        }
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.e(TAG, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.e(TAG, "The ad was dismissed.");
                                // isLoading stays true from a successful load until dismissal or a
                                // failed show, so loadAdIfIdle starts no request while a loaded ad
                                // waits.
                                isLoading = false;
                                if (dismissListener != null) {
                                    dismissListener.onDismissed();
                                }

                                loadAdIfIdle();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.e(TAG, "The ad failed to show.");
                                isLoading = false;
                                if (dismissListener != null) {
                                    dismissListener.onDismissed();
                                }
                                loadAdIfIdle();
                            }

                            // Clearing the reference as soon as the ad appears makes isAdLoaded
                            // false, so showAd cannot show the same ad twice and passes control
                            // straight to its listener until the next load completes.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                interstitialAd = null;
                                Log.e(TAG, "The ad was shown.");
                            }
                        });
                    }
                });
    }

}
