/*
 * Keeps one process-wide rewarded ad loaded from the video ad unit ID in AdSettings, with the same
 * load, retry-once and reload-after-close cycle as the interstitial manager. init sets the context
 * and settings, starts the first load, and must precede other calls. showRewardedAd shows the
 * caller's progress dialog, then either plays the ad or, with nothing loaded, dismisses the dialog
 * and calls the close listener at once. The full-screen callbacks dismiss that dialog when the ad
 * appears or fails to show, and call the close listener when the ad ends.
 */
package ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdManager {
    AdRequest adRequest;
    RewardedAd rewardedAd;
    Context context;
    String TAG = "Rewarded_Video";
    AdSettings settings;
    private static RewardedAdManager instance;

    /**
     * Holds the progress dialog from the latest showRewardedAd call; the show callbacks dismiss
     * it, so it is set before the ad is shown.
     */
    Dialog dialog;

    private boolean isLoading = false;

   /**
    * Allows one automatic reload after a failed load; reset to false each time an ad is shown.
    */
   private boolean hasRetried = false; // Initially, it's false

    private RewardCloseListener closeListener;

    public interface RewardCloseListener {
        void onClosed();
    }

    /**
     * Lazily created single instance shared by all callers.
     */
    public static RewardedAdManager getInstance() {
        if (instance == null) {
            instance = new RewardedAdManager();
        }
        return instance;
    }
    public boolean isRewardedAdLoaded() {
        return rewardedAd != null;
    }
    String placeholder = "";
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


    public void loadAd() {
        isLoading = true;
        // Consent is re-read for each request, so a changed flag applies to the next load.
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
        // The unit ID comes from stored settings; if it was never saved, "123" is used.
        RewardedAd.load(context, settings.getStoredString( AdSettings.VIDEO_ID_KEY), adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        rewardedAd = null;

                        isLoading = false;
                        // After two consecutive failures no load starts on its own; a direct
                        // loadAd or init call is needed to try again.
                        if (!hasRetried) {
                            hasRetried = true; // Mark that a retry has been attempted
                            loadAdIfIdle();
                            Log.e(TAG, "false one time load");
                        }else {
                            Log.e(TAG, "true no more load");
                        }

                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.e(TAG, "onAdLoaded");
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.e(TAG, "The ad was dismissed.");
                                // isLoading stays true from a successful load until dismissal or a
                                // failed show, so no new request starts while a loaded ad waits.
                                isLoading = false;

                                if (closeListener != null) {
                                    closeListener.onClosed();
                                }
                                loadAdIfIdle();

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.e(TAG, "The ad failed to show.");
                                isLoading = false;
                                // Closes the progress dialog opened by showRewardedAd before
                                // notifying the listener.
                                dialog.dismiss();
                                if (closeListener != null) {
                                    closeListener.onClosed();
                                }
                                loadAdIfIdle();
                            }

                            // Clearing the ad here makes isRewardedAdLoaded false while it plays,
                            // and the progress dialog closes once the ad covers the screen.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                rewardedAd = null;
                                dialog.dismiss();

                                Log.e(TAG, "The ad was shown.");
                            }
                        });

                    }
                });
    }

    public void showRewardedAd(final Activity activity,Dialog progressDialog, RewardCloseListener closeListener) {

        dialog = progressDialog;
        dialog.show();

        if (isRewardedAdLoaded()) {
            Log.e(TAG, "showRewardedVideo");
            // Display the ad.
            hasRetried = false;
            // Stored only when an ad is shown; the callbacks use it after dismissal or a failed
            // show.
            this.closeListener = closeListener;
            // The reward listener only logs, so nothing here grants a reward to the caller.
            rewardedAd.show(activity, new OnUserEarnedRewardListener(){
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // Handle the reward.
                    Log.d(TAG, "The user earned the reward.");

                }
            });
            // Rewarded shows advance the same stored counter as interstitial shows; with no stored
            // value it becomes 3.
            settings.incrementInterstitialAdCount(2);

        } else {
            Log.e(TAG, "not showRewardedVideo");
           // Without a loaded ad the dialog closes and the listener fires right away, and no load
           // is started here.
           dialog.dismiss();
            closeListener.onClosed();
        }
    }
}
