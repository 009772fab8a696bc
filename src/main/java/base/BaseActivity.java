/*
 * Runs the main screen. Selecting an item on the bottom bar swaps a fresh tab fragment into
 * R.id.fragment_container, and a colouring page is pushed over it onto the back stack. Back goes
 * first to the fragment on top, then to the back stack, then to the activity. The ad helpers gate
 * loading and showing on the ads setting and on adsPaused, which onPause sets, and subclasses
 * supply the reward and ad-state callbacks.
 */
package base;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.Fragment.ColoringFragment;
import com.syrovio.paint.coloring.Fragment.DailyFragment;
import com.syrovio.paint.coloring.Fragment.LibraryHostFragment;
import com.syrovio.paint.coloring.Fragment.MyWorksHostFragment;
import com.syrovio.paint.coloring.Fragment.SettingsFragment;
import com.syrovio.paint.coloring.View.CustomBottomNavigationView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import ads.AdSettings;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import app.util.AppPrefs;
import host.HostActivityCallbacks;
import reward.BackAndRewardHandler;

/**
 * The main screen's frame: the tab fragments in R.id.fragment_container above the bottom bar, Back
 * handed to the screen on top, rewarded videos and interstitials for the screens.
 */
public abstract class BaseActivity extends AppCompatActivity implements HostActivityCallbacks {
    /**
     * The fragment each bar item shows.
     */
    protected final HashMap<Integer, Callable<Fragment>> tabs = new HashMap<>();

    {
        // The instance initializer fills the map before onCreate runs. Each method reference
        // builds a new fragment every time it is called, so switching tabs never reuses an old
        // instance.
        tabs.put(R.id.nav_gallery_item, LibraryHostFragment::new);
        tabs.put(R.id.nav_daily_item, DailyFragment::new);
        tabs.put(R.id.nav_myworks_item, MyWorksHostFragment::new);
        tabs.put(R.id.nav_setting_item, SettingsFragment::new);
    }

    public CustomBottomNavigationView bottomNavigation;
    public String rewardKey;
    public boolean adsPaused;
    public boolean rateHandled;
    public boolean busy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The listener returns whatever showTab returns, which is false for ids missing from tabs.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> showTab(item.getId()));
        // Runs only on a first start; after recreation the fragment manager restores the fragment
        // that was in the container.
        if (savedInstanceState == null) {
            bottomNavigation.setSelectedItemId(R.id.nav_gallery_item);
            showTab(R.id.nav_gallery_item);
        }
    }

    /**
     * Puts the item's fragment into the container; the back stack of the previous tab is dropped.
     */
    public boolean showTab(int itemId) {
        Callable<Fragment> tab = tabs.get(itemId);
        if (tab == null) {
            return false;
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            // A null name with the inclusive flag pops every entry, so an open colouring page is
            // discarded before the tab is swapped.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The fragment is created here; any exception from building it is caught below and
            // reported as false.
            fm.beginTransaction().replace(R.id.fragment_container, tab.call()).commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment on top gets the first chance; if it returns true, nothing else happens.
        if (top instanceof BackAndRewardHandler && ((BackAndRewardHandler) top).onBackPressed()) {
            return;
        }
        // Next, a pushed screen such as a colouring page is popped; only with an empty back stack
        // does the default behaviour close the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The reward handler on screen: the fragment in the container, or the visible page of a pager
     * in it. Null when there is none.
     */
    public Fragment findRewardHandler(Fragment top) {
        // A fragment that is itself a handler, or null, is returned as is. Otherwise the first
        // child handler that is resumed and has its user-visible hint set wins, as with the
        // current page of a ViewPager.
        if (top == null || top instanceof BackAndRewardHandler) {
            return top;
        }
        for (Fragment child : top.getChildFragmentManager().getFragments()) {
            if (child instanceof BackAndRewardHandler && child.isResumed() && child.getUserVisibleHint()) {
                return child;
            }
        }
        return null;
    }

    public boolean canShowAds() {
        return isAdsReady();
    }

    /**
     * True when the app config turned ads on.
     */
    public boolean isAdsReady() {
        // A new AdSettings is built on every call, so the answer always follows the current
        // setting.
        return new AdSettings(this).getAdsStatus();
    }

    public abstract void onRewardEarned(String rewardedAdId);

    public void grantReward(String rewardedAdId) {
        // Only records the key for getRewardKey; it grants nothing by itself.
        rewardKey = rewardedAdId;
    }

    public String getRewardKey() {
        return rewardKey;
    }

    /**
     * Hints are kept where AppPrefs keeps the hint count.
     */
    public void addHints(int count) {
        AppPrefs.addColorNumberRemindNumber(this, count);
    }

    public boolean isPremium() {
        return false;
    }

    public void onAdFlowFinished() {
    }

    public abstract void onAdShown();

    public abstract void onAdFailed();

    public abstract void onAdsInitialized();

    public void setAdsPaused(boolean paused) {
        adsPaused = paused;
    }

    @Override
    public void onPause() {
        // The flag is set before super so that no interstitial is offered while paused; this class
        // never clears it, which is left to callers of setAdsPaused.
        setAdsPaused(true);
        super.onPause();
    }

    @Override
    public void openColorPage(Fragment source, String pageId, String from, int position, boolean showInterstitialOnStart) {
        // addToBackStack lets Back pop the colouring page and restore the tab fragment it
        // replaced.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ColoringFragment.newInstance(pageId, from, position, showInterstitialOnStart))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showRewardVideo(String entrypoint) {
        // The non-cancelable dialog is handed to RewardedAdManager; when a reward is earned, the
        // lambda calls onRewardEarned with the entrypoint string as the id.
        AlertDialog loading = new AlertDialog.Builder(this).setMessage("Video is Loading...").setCancelable(false).create();
        RewardedAdManager.getInstance().showRewardedAd(this, loading, () -> onRewardEarned(entrypoint));
    }

    public boolean isRewardVideoReady() {
        return RewardedAdManager.getInstance().isRewardedAdLoaded();
    }

    public void preloadAds() {
        if (canShowAds()) {
            InterstitialAdManager.getInstance().loadAdIfIdle();
            RewardedAdManager.getInstance().loadAdIfIdle();
        }
    }

    public void loadInterstitial() {
        if (canShowAds()) {
            InterstitialAdManager.getInstance().loadAdIfIdle();
        }
    }

    public boolean shouldShowInterstitial() {
        // All three conditions must hold: ads are enabled, ads are not paused, and an interstitial
        // is already loaded.
        return canShowAds() && !adsPaused && InterstitialAdManager.getInstance().isAdLoaded();
    }

    /**
     * The top of the window the system covers (the status bar), for screens that pad below it.
     */
    public Rect getContentInsets() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        // Before the decor view is attached the insets are null, and the top is then 0.
        return new Rect(0, insets == null ? 0 : insets.getSystemWindowInsetTop(), 0, 0);
    }

    public void setRateHandled(boolean handled) {
        rateHandled = handled;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void onUserGuideShown() {
        // The guide and the colouring page hide the bar; closing either one brings it back.
        bottomNavigation.setVisibility(View.GONE);
    }

    public void onUserGuideClosed() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    public void onColoringPageCreated() {
        bottomNavigation.setVisibility(View.GONE);
    }

    public void onColoringPageShown() {
        bottomNavigation.setVisibility(View.GONE);
    }

    public void onColoringPageClosed() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }
}
