package host;

import android.graphics.Rect;

/**
 * What the screens ask of the activity that hosts them.
 */
public interface HostActivityCallbacks {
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

    void onColoringPageCreated();

    void onColoringPageShown();

    void onColoringPageClosed();
}
