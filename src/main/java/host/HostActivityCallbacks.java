/*
 * What the hosting activity provides to its fragments: opening the colouring screen, loading and
 * showing ads, window insets, busy and rate state, and notices about the user guide and the
 * colouring page.
 */
package host;

import android.graphics.Rect;

import androidx.fragment.app.Fragment;

/**
 * What the screens ask of the activity that hosts them.
 */
public interface HostActivityCallbacks {
    /**
     * Opens the colouring screen of a page over the current screen.
     */
    void openColorPage(Fragment source, String pageId, String from, int position, boolean showInterstitialOnStart);

    /**
     * Shows a rewarded video; its reward comes back through the host's reward handling.
     */
    void showRewardVideo(String entrypoint);

    boolean isRewardVideoReady();

    void preloadAds();

    void loadInterstitial();

    boolean shouldShowInterstitial();

    Rect getContentInsets();

    void setRateHandled(boolean handled);

    void setBusy(boolean busy);

    void onUserGuideShown();

    void onUserGuideClosed();

    /**
     * These three calls report to the host that the colouring screen was created, shown and
     * closed.
     */
    void onColoringPageCreated();

    void onColoringPageShown();

    void onColoringPageClosed();
}
