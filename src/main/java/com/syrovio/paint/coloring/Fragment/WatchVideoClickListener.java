package com.syrovio.paint.coloring.Fragment;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ads.RewardedAdManager;

import com.syrovio.paint.coloring.model.ModelRemotePageItem;

/**
 * Click listener for the "Watch Video" button.
 *
 * <p>Display flow:</p>
 * <ol>
 *   <li>Hides the watch button, shows loading state.</li>
 *   <li>Shows a rewarded ad for the host activity.</li>
 *   <li>On ad close (via {@link RewardedVideoCloseListener}), proceeds to
 *       open the coloring page or the operation dialog of the clicked item.</li>
 * </ol>
 */
class WatchVideoClickListener implements View.OnClickListener {

    /**
     * All references belong to one dialog instance. RewardedVideoCloseListener reads fragment,
     * item and position from here after the ad closes.
     */
    final View watchButton;
    final TextView titleView;
    final TextView descriptionView;
    final ProgressBar loadingBar;
    final Dialog dialog;
    final int position;
    final ModelRemotePageItem item;
    final FragmentGallary fragment;

    WatchVideoClickListener(
            final FragmentGallary fragment,
            final View watchButton,
            final TextView titleView,
            final TextView descriptionView,
            final ProgressBar loadingBar,
            final Dialog dialog,
            final ModelRemotePageItem item,
            final int position
    ) {
        this.fragment = fragment;
        this.watchButton = watchButton;
        this.titleView = titleView;
        this.descriptionView = descriptionView;
        this.loadingBar = loadingBar;
        this.dialog = dialog;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        // The button is hidden first so a second tap cannot request another ad while this one
        // loads. The title and description switch to a loading message.
        watchButton.setVisibility(View.GONE);
        titleView.setText("Video is Loading...");
        descriptionView.setText("Please Wait Until Video can loaded !!");
        loadingBar.setVisibility(View.VISIBLE);

        // Show the rewarded ad; the callback (RewardedVideoCloseListener)
        // continues opening the clicked page when the ad closes.
        RewardedAdManager.getInstance().showRewardedAd(
                fragment.iHostActivity,
                dialog,
                new RewardedVideoCloseListener(this)
        );
    }
}
