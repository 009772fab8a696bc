/*
 * Opens the colouring page from the main screen and drives it through several paths: downloading
 * missing page files, a load failure, filling and the progress text, hints and rewards, the
 * settings dialog, and saving on pause and on back. The last test covers the finished-picture
 * scene with rating, watermark reward and sharing. AppTestSupport.startServer runs once for the
 * class; setUp resets the singletons and stores the ad type before building ActivityMain. Most
 * tests call copyPage before opening. Taps call the fragment's gesture listener directly instead
 * of dispatching touches.
 */
package com.syrovio.paint.coloring.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.syrovio.paint.coloring.All_Activity.ActivityMain;
import com.syrovio.paint.coloring.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.dialog.SettingDialog;
import app.pagelist.AppSettings;
import app.pagelist.PageListManager;
import app.util.AppPrefs;
import app.util.EventTracker;
import app.util.FileUtils;
import app.viewmodel.ColoringViewModel;
import testsupport.AppTestSupport;

/**
 * The colouring page as the main screen opens it. t_page1 (64x64): number 1 is the left half and
 * the bottom-right square, number 2 the top-right square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringFragmentTest {
    private Application app;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // ads "on": leaving a page goes through the interstitial
        app.getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putString("Ad_Type", "0").commit();
        // The page list manager is created after the ad type is stored and before the activity is
        // built.
        PageListManager.getInstance(app);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
    }

    /**
     * Opens the page as the main screen does, then idles so the fragment transaction commits. The
     * fragment on top must be a ColoringFragment, and the helper waits until its picture view
     * exists and its state is COLORING.
     */
    private ColoringFragment open(String pageId) throws InterruptedException {
        main.openColorPage(null, pageId, "latest", 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(top instanceof ColoringFragment);
        ColoringFragment page = (ColoringFragment) top;
        assertTrue("colouring", await(() -> page.pictureView != null
                && page.viewModel.state.getValue() == ColoringViewModel.ProcessState.COLORING));
        return page;
    }

    private void tap(ColoringFragment page, float x, float y) {
        // Passes the same values as image and view coordinates, so the tap is given in page pixels
        // whatever the zoom.
        page.photoGestureListener.onSingleTap(x, y, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageWithoutItsFilesDownloadsThenOpensOnTheBackStack() throws Exception {
        PageListManager manager = PageListManager.getInstance(app);
        // The page must appear in the "latest" list before it can be opened.
        assertTrue(await(() -> manager.getPageList("latest").findById("t_page1") != null));
        ColoringFragment page = open("t_page1");
        // Opening added one back stack entry, fetched the page's files and hid the bottom bar.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(manager.hasLocalFiles("t_page1"));
        assertEquals(View.GONE, main.bottomNavigation.getVisibility());
    }

    @Test
    public void pageThatCannotLoadToastsAndCloses() throws Exception {
        AppTestSupport.copyPage("t_page1");
        // A three-byte map.png cannot be read as an image, so loading fails.
        Files.write(new File(FileUtils.getWorkFolder(app, "t_page1"), "map.png").toPath(), new byte[]{1, 2, 3});
        main.openColorPage(null, "t_page1", "latest", 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The failure shows a toast and pops the page, leaving the back stack empty.
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null
                && main.getSupportFragmentManager().getBackStackEntryCount() == 0));
    }

    @Test
    public void tapFillsTheSelectedNumberAndProgressFollows() throws Exception {
        AppTestSupport.copyPage("t_page1");
        ColoringFragment page = open("t_page1");
        assertEquals("0%", page.progressText.getText().toString());
        tap(page, 8, 32);
        // One of three areas gives 33%; the text updates asynchronously.
        assertTrue(await(() -> "33%".equals(page.progressText.getText().toString())));
        page.colorNumberListener.onColorClick(2);
        // Page (48, 16) lies in number 2's top-right square, its only area, so 66% follows.
        tap(page, 48, 16);
        assertTrue(await(() -> "66%".equals(page.progressText.getText().toString())));
        // number 2 is finished: auto-next goes back to number 1
        assertTrue(await(() -> page.pictureView.selectedItem.getNumber() == 1));
    }

    @Test
    public void hintSpendsOneAndARewardAddsThem() throws Exception {
        AppTestSupport.copyPage("t_page1");
        ColoringFragment page = open("t_page1");
        // Starting hint count: the click spends one, and the reward below brings the count to one
        // above the start.
        int hints = page.viewModel.hintCount.getValue();
        page.hintButton.performClick();
        assertTrue(await(() -> page.viewModel.hintCount.getValue() == hints - 1));
        main.onRewardEarned("hint");
        assertTrue(await(() -> page.viewModel.hintCount.getValue() == hints + 1));
        // The new count is also kept in AppPrefs.
        assertEquals(hints + 1, AppPrefs.getColorNumberRemindNumber(app));
    }

    @Test
    public void settingsDialogAppliesAtOnce() throws Exception {
        AppTestSupport.copyPage("t_page1");
        ColoringFragment page = open("t_page1");
        page.settingButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a child fragment of the page, found by its tag.
        SettingDialog dialog = (SettingDialog) page.getChildFragmentManager().findFragmentByTag("dialog_setting");
        assertNotNull(dialog);
        SwitchCompat vibration = dialog.getView().findViewById(R.id.dialog_setting_vibration);
        vibration.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Toggling the switch turns vibration off both in the app settings and in the page itself.
        assertFalse(AppSettings.getInstance(app).getVibrationEnabled().getValue());
        assertFalse(page.hapticEnabled);
    }

    @Test
    public void progressIsSavedOnPauseAndResumedOnReopen() throws Exception {
        AppTestSupport.copyPage("t_page1");
        // A colour session is started before opening, so pausing has a session whose time on
        // screen can be counted.
        EventTracker.getInstance().startColorSession("t_page1", "latest", 0);
        ColoringFragment page = open("t_page1");
        tap(page, 8, 32);
        assertTrue(await(() -> page.pictureView.getProgress() == 33));
        // Pausing saves the work: the repository gets an entry with progress 33, and the task file
        // and work image are written.
        controller.pause();
        assertTrue("the session counts its time on screen", EventTracker.getInstance().currentColorSession.durationMs > 0);
        PageListManager manager = PageListManager.getInstance(app);
        assertTrue(await(() -> manager.getWorkRepository().findWork("t_page1") != null
                && new File(FileUtils.getWorkFolder(app, "t_page1"), "task").isFile()));
        assertEquals(33, manager.getWorkRepository().findWork("t_page1").getProgress());
        assertTrue(new File(FileUtils.getWorkPath(app, "t_page1")).isFile());
        // After resuming, popping the page and opening it again restores the saved 33.
        controller.resume();

        main.getSupportFragmentManager().popBackStackImmediate();
        ColoringFragment again = open("t_page1");
        assertEquals(33, again.pictureView.getProgress());
    }

    @Test
    public void backWithAdsOfAnotherTypeSavesAndLeaves() throws Exception {
        // Ad type "1" replaces the "0" stored by setUp.
        app.getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putString("Ad_Type", "1").commit();
        AppTestSupport.copyPage("t_page1");
        ColoringFragment page = open("t_page1");
        tap(page, 8, 32);
        // Back still saves the progress of 33 and pops the page.
        main.onBackPressed();
        assertTrue(await(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0));
        assertEquals(33, PageListManager.getInstance(app).getWorkRepository().findWork("t_page1").getProgress());
    }

    @Test
    public void finishedPictureShowsTheDoneSceneSharesAndGoesBack() throws Exception {
        // One finished picture is already recorded, so this finish is the second.
        AppPrefs.saveInt(app, "color_done_nums", 1);
        AppTestSupport.copyPage("t_page1");
        ColoringFragment page = open("t_page1");
        tap(page, 8, 32);
        // (48, 48) fills number 1's bottom-right square; with both of its areas filled, number 2
        // is chosen for the last square.
        tap(page, 48, 48);
        page.colorNumberListener.onColorClick(2);
        tap(page, 48, 16);
        assertTrue(await(() -> page.viewModel.state.getValue() == ColoringViewModel.ProcessState.SHARING));
        // Finishing raises the done count from 1 to 2, then fireworks start and the replay button
        // and watermark are shown.
        assertEquals(2, AppPrefs.getColorDoneNums(app));
        assertTrue(await(() -> page.fireworksStarted));
        assertEquals(View.VISIBLE, page.replayButton.getVisibility());
        assertEquals(View.VISIBLE, page.watermarkContainer.getVisibility());
        // the second finished picture asks for a rating; five stars open the store, then a hint
        RateUsDialogFragment[] rate = new RateUsDialogFragment[1];
        // The dialog is held in an array because the lambda can only assign through an effectively
        // final reference.
        assertTrue(await(() -> (rate[0] = (RateUsDialogFragment) page.getParentFragmentManager()
                .findFragmentByTag("RateUsFragment")) != null && rate[0].ratingBar != null));
        rate[0].ratingBar.setRating(5);
        rate[0].getView().findViewById(R.id.like_btn).performClick();
        // Five stars open an ACTION_VIEW intent, and the swipe-up toast follows.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(await(() -> app.getString(R.string.rate_us_swipe_up).equals(ShadowToast.getTextOfLatestToast())));
        // a reward while the picture is done removes its watermark and the offer
        main.onRewardEarned("watermark");
        // The removal is stored for the page, and the watermark view is hidden.
        assertTrue(await(() -> PageListManager.getInstance(app).getWatermarkStore().isRemoved("t_page1")));
        assertEquals(View.GONE, page.watermarkContainer.getVisibility());

        // The share button starts a send intent.
        page.shareLayout.findViewById(R.id.share_ll).performClick();
        Intent[] shared = new Intent[1];
        assertTrue(await(() -> (shared[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());

        // Going back pops the page and leaves the work saved at 100.
        page.goBackButton.performClick();
        assertTrue(await(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0));
        assertEquals(100, PageListManager.getInstance(app).getWorkRepository().findWork("t_page1").getProgress());
    }
}
