/*
 * Starts the app the way a user does, then checks the splash, its remote config fetch, and the
 * main screen's bottom bar and back handling. startApp and startConfigServer come from the shared
 * test support. The config server answers with the contents of a file, so a test can change that
 * file between requests to change the answer. finishDownloads runs after every test.
 */
package com.syrovio.paint.coloring.All_Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.CustomBottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import ads.AdSettings;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    @Test
    public void launcherGoesThroughTheSplashToTheMainScreenWithItsBar() throws Exception {
        // startApp goes from the launcher through the splash and returns the activity it ends on,
        // which must be ActivityMain.
        Activity main = AppTestSupport.startApp();
        assertTrue(main instanceof ActivityMain);
        CustomBottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        // The bar has four items with the gallery lit at start, and the my-works title text comes
        // from its string resource.
        assertEquals(4, bar.items.size());
        assertTrue(bar.galleryItem.checked);
        assertEquals(main.getString(R.string.my_works), bar.myWorksItem.titleView.getText().toString());
    }

    @Test
    public void configAnswerIsStored() throws Exception {
        AppTestSupport.startApp();
        // A fresh AdSettings reads what the splash stored from the config answer: the interstitial
        // id, a click count of 3 and an ads status of true.
        AdSettings settings = new AdSettings(RuntimeEnvironment.getApplication());
        assertEquals("ca-app-pub-3940256099942544/1033173712", settings.getStoredString(AdSettings.INTER_ID_KEY));
        assertEquals(3, settings.getStoredInt(AdSettings.INTER_AD_CLICK_KEY));
        assertTrue(settings.getAdsStatus());
    }

    @Test
    public void splashFetchesTheConfigWithoutTheLegacyStoragePermissions() throws Exception {
        AppTestSupport.startConfigServer(new File(getClass().getResource("/config/config.json").toURI()));
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // No legacy storage permission is requested at all, yet the config is still fetched and
        // stored.
        assertNull("Android 13 and later refuse them at once", shadowOf(splash).getLastRequestedPermission());
        assertTrue(await(() -> new AdSettings(splash).getAdsStatus()));
    }

    @Test
    public void badConfigAnswerOffersARetryThatRecovers() throws Exception {
        File config = File.createTempFile("config", ".json");
        // An answer with status "1" but an empty data list counts as bad and brings up the retry
        // dialog.
        Files.write(config.toPath(), "{\"status\":\"1\",\"message\":\"\",\"data\":[]}".getBytes(StandardCharsets.UTF_8));
        AppTestSupport.startConfigServer(config);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.no_internet), shadowOf(retry).getMessage().toString());

            // Replacing the served file with the good config before retry is tapped makes the
            // second request succeed.
            Files.copy(new File(getClass().getResource("/config/config.json").toURI()).toPath(), config.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(await(() -> new AdSettings(splash).getAdsStatus()));
        } finally {
            // Stopped and cleared in finally, so later tests start a config server of their own.
            AppTestSupport.configServer.stop();
            AppTestSupport.configServer = null;
        }
    }

    @Test
    public void tappingABarItemSelectsIt() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        CustomBottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        // Tapping the daily item checks it and unchecks the gallery.
        bar.dailyItem.performClick();
        assertTrue(bar.dailyItem.checked);
        assertFalse(bar.galleryItem.checked);
        // a second tap within the first one's animation leaves the first item unlit
        bar.galleryItem.performClick();
        // 500 ms lets both item animations finish before the alpha checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, bar.dailyItem.onIcon.getAlpha(), 0f);
        assertEquals(0f, bar.dailyItem.selectedBg.getAlpha(), 0f);
    }

    @Test
    public void backPopsTheBackStackThenLeaves() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Pushes one entry onto the back stack, so the first back press has something to pop.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new Fragment()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press pops the entry and leaves the activity open; the second, with an
        // empty back stack, finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
