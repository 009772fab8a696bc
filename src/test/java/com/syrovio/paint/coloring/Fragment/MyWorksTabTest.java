/*
 * Checks the My Works tab with two saved works, one unfinished and one complete. setUp saves both
 * through the work repository before switching tabs with the bottom bar, so the tab's first load
 * already sees them. tab() selects a page of the host's ViewPager and returns the child fragment
 * that became visible. The tests then wait on that fragment's adapter, tap its list or press the
 * host's settings button.
 */
package com.syrovio.paint.coloring.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.paint.coloring.All_Activity.ActivityMain;
import com.syrovio.paint.coloring.All_Activity.ActivitySetting;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.CustomBottomNavigationView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import app.dialog.PreviewDialog;
import app.pagelist.PageListManager;
import testsupport.AppTestSupport;

/**
 * The My Works tab of the running main screen, with two saved works: t_page1 (40 %) and t_page2
 * (done).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWorksTabTest {
    private Application app;
    private ActivityMain main;
    private MyWorksHostFragment host;

    /**
     * Saves progress for a page id and blocks until the repository's callback has run, whatever
     * Boolean it passes.
     */
    private void save(String id, int progress) throws InterruptedException {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        PageListManager.getInstance(app).getWorkRepository().saveProgress(id, progress, saved::set);
        assertTrue(await(() -> saved.get() != null));
    }

    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    @Before
    public void setUp() throws Exception {
        main = (ActivityMain) AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        // 40 puts t_page1 among the unfinished works and 100 puts t_page2 among the completed
        // ones, as the first test checks.
        save("t_page1", 40);
        save("t_page2", 100);
        CustomBottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        bar.myWorksItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host = (MyWorksHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private MyWorksFragment tab(int index) throws InterruptedException {
        // The pager creates its child fragments only after the looper runs.
        assertTrue(await(() -> host.getChildFragmentManager().getFragments().size() >= 1));
        host.viewPager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first child whose user-visible hint is set after the page change; if none is
        // set, the test fails with an AssertionError naming the index.
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) return (MyWorksFragment) f;
        }
        throw new AssertionError("no tab " + index);
    }

    @Test
    public void tabsSplitTheWorksIntoUnfinishedAndCompleted() throws Exception {
        assertEquals(2, host.tabLayout.getTabCount());
        MyWorksFragment unfinished = tab(0);
        // Each tab's list loads asynchronously, so the count is awaited before works is read.
        assertTrue(await(() -> unfinished.worksAdapter.getItemCount() == 1));
        assertEquals("t_page1", unfinished.worksAdapter.works.get(0).getWorkId());
        MyWorksFragment completed = tab(1);
        assertTrue(await(() -> completed.worksAdapter.getItemCount() == 1));
        assertEquals("t_page2", completed.worksAdapter.works.get(0).getWorkId());
    }

    @Test
    public void tappingAWorkOffersTheVideoThenItsPreview() throws Exception {
        MyWorksFragment completed = tab(1);
        assertTrue(await(() -> completed.worksAdapter.getItemCount() == 1));
        AtomicReference<RecyclerView.ViewHolder> holder = new AtomicReference<>();
        // Waits for the row's holder to be laid out, then clicks it and runs what the click
        // posted.
        assertTrue(await(() -> holder.updateAndGet(h -> completed.worksList.findViewHolderForAdapterPosition(0)) != null));
        holder.get().itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the stored ad type "0" puts the video first
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.watch_video_ads_btn).performClick();
        // The video button in the popup leads on to the preview, shown as a child of the Completed
        // tab's fragment.
        assertTrue(await(() -> completed.getChildFragmentManager().findFragmentByTag(PreviewDialog.class.getSimpleName()) != null));
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        host.settingsButton.performClick();
        // getNextStartedActivity reads the intent the click started without launching that
        // activity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivitySetting.class.getName(), started.getComponent().getClassName());
    }
}
