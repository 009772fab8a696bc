// Stand-in for the Google Mobile Ads SDK (not served by any registry): real class and member
// names, no network work; only the members this app uses.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.StandInAds;

/** Each show grants one reward of amount 1, type "reward", between showed and dismissed. */
public class RewardedAd {
    /**
     * Fixed here; the SDK takes the amount and type from the ad unit's settings.
     */
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public int getAmount() {
            return 1;
        }

        @Override
        public String getType() {
            return "reward";
        }
    };

    private final StandInAds.FullScreen fullScreen = new StandInAds.FullScreen();

    RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedAdLoadCallback loadCallback) {
        StandInAds.load(adUnitId, loadCallback, new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        fullScreen.setCallback(fullScreenContentCallback);
    }

    public void show(Activity activity, final OnUserEarnedRewardListener onUserEarnedRewardListener) {
        // The activity is ignored and nothing is drawn.
        fullScreen.show(() -> {
            if (onUserEarnedRewardListener != null) onUserEarnedRewardListener.onUserEarnedReward(REWARD);
        });
    }
}
