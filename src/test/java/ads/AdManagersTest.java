/*
 * Robolectric tests of InterstitialAdManager and RewardedAdManager. An ad unit id is written into
 * shared preferences, the manager is initialised, and the main looper is idled so that load and
 * show callbacks can run. The tests check the load state before and after idling, and that a
 * dismissal or close reaches its callback exactly once. They also check that a manager with no
 * usable unit still calls its dismissal callback at once.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdManagersTest {
    private static final String UNIT = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Writes the unit id under the given key in the "demo" preferences. commit() writes
     * synchronously, so the value is there before init runs.
     */
    private void storeUnit(String key, String id) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putString(key, id).commit();
    }

    /**
     * Runs everything queued on the paused main looper; ad callbacks posted there run only at this
     * point.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialLoadsShowsAndReportsDismissal() {
        storeUnit(AdSettings.INTER_ID_KEY, UNIT);
        InterstitialAdManager manager = new InterstitialAdManager();
        manager.init(RuntimeEnvironment.getApplication());
        assertFalse("callbacks come later", manager.isAdLoaded());
        idle();
        assertTrue(manager.isAdLoaded());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicInteger dismissed = new AtomicInteger();
        // The dismissal count is read only after idling, because the dismissal arrives through the
        // looper.
        manager.showAd(activity, dismissed::incrementAndGet);
        idle();
        assertEquals(1, dismissed.get());
        assertEquals(3, new AdSettings(activity).getInterstitialAdCount());
        assertTrue("the next ad is loaded after a dismissal", manager.isAdLoaded());
    }

    @Test
    public void interstitialWithARefusedUnitCarriesOnAtOnce() {
        // No unit id is stored in this test, so loading fails and idling leaves nothing loaded.
        InterstitialAdManager manager = new InterstitialAdManager();
        manager.init(RuntimeEnvironment.getApplication());
        idle();
        assertFalse(manager.isAdLoaded());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicInteger dismissed = new AtomicInteger();
        manager.showAd(activity, dismissed::incrementAndGet);
        // The count is checked with no idle before it, so the callback has to run synchronously
        // inside showAd.
        assertEquals(1, dismissed.get());
    }

    @Test
    public void rewardedVideoClosesThroughTheListener() {
        storeUnit(AdSettings.VIDEO_ID_KEY, UNIT);
        RewardedAdManager manager = new RewardedAdManager();
        manager.init(RuntimeEnvironment.getApplication());
        idle();
        assertTrue(manager.isRewardedAdLoaded());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Dialog popup = new Dialog(activity);
        AtomicInteger closed = new AtomicInteger();
        manager.showRewardedAd(activity, popup, closed::incrementAndGet);
        // The popup is up as soon as showRewardedAd returns. It is dismissed, and the close
        // callback runs, only after the looper has run the ad callbacks.
        assertTrue(popup.isShowing());
        idle();
        assertFalse(popup.isShowing());
        assertEquals(1, closed.get());
    }
}
