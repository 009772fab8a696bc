/*
 * Hosts the app's main screen, whose content lives in the fragment_container view, and reacts to
 * ad callbacks from BaseActivity. A finished reward ad first grants the reward, records reward
 * stats and ad analytics, then lets the fragment showing on screen take it; only when that
 * fragment declines are remote-configured hints added. Resuming the activity always unpauses ads.
 */
package com.syrovio.paint.coloring.All_Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.pagelist.ValueEventStats;

import base.BaseActivity;

import reward.BackAndRewardHandler;

import app.util.AdAnalytics;
import app.util.EventTracker;
import app.util.RemoteConfigManager;

public class ActivityMain extends BaseActivity {

    /**
     * Starts this activity from any activity through startActivitySafely. The intent it builds is
     * never null, so the start always happens.
     */
    public static void launch(Activity ctx) {
        startActivitySafely(ctx, new Intent(ctx, ActivityMain.class));
    }


    /**
     * Only a null intent is skipped; ctx itself must be non-null.
     */
    public static void startActivitySafely(Activity ctx, Intent launchIntent) {
        if (launchIntent != null) {
            ctx.startActivity(launchIntent);
        }
    }

    @Override
    public boolean canShowAds() {
        return isAdsReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onRewardEarned(String rewardedAdId) {
        // grantReward runs first for every reward id, so the reward is granted whatever the
        // fragment does later.
        grantReward(rewardedAdId);

        if (getApplicationContext() != null) {
            // Stats are keyed by getRewardKey, not by rewardedAdId.
            ValueEventStats.getInstance(getApplicationContext()).trackReward(getRewardKey());
        }
        EventTracker.getInstance().sendAdRevenue("reward");
        AdAnalytics.getInstance().setAdResult("reward", "true");

        // Let the visible fragment consume the reward; otherwise grant hints here
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment rewardHandler = findRewardHandler(fm.findFragmentById(com.syrovio.paint.coloring.R.id.fragment_container));
        // Hints are added only when the screen's fragment (the container's, or the visible page of
        // a pager in it) implements BackAndRewardHandler and returns false. With no such fragment,
        // no hints are added.
        if (rewardHandler instanceof BackAndRewardHandler) {
            boolean handledByFragment = ((BackAndRewardHandler) rewardHandler).onRewarded();
            if (!handledByFragment) {
                // The hint count is read from remote config at reward time, so a changed config
                // applies to the next reward.
                int givenHintCount = RemoteConfigManager.getInstance().getRewardHintsCount();
                addHints(givenHintCount);
            }
        }
    }


    @Override
    public boolean isPremium() {
        // Always false, so this activity never reports a premium user.
        return false;
    }


    @Override
    public void onAdFlowFinished() {
        super.onAdFlowFinished();
    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdFailed() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAdsInitialized() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first start after onCreate.
        setAdsPaused(false);
    }

}
