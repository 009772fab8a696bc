/*
 * Drives the Daily tab of the main screen through real clicks and checks its list and what tapping
 * an entry opens. setUp starts the app, switches tabs with the bottom bar and waits until the
 * adapter holds its rows. The tests then read the adapter's rows and tap through tap(), which
 * reaches the list through the daily field, so that field must always name the fragment currently
 * shown. Each test ends with finishDownloads so that no download callback runs during the next
 * test.
 */
package com.syrovio.paint.coloring.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.paint.coloring.All_Activity.ActivityMain;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.CustomBottomNavigationView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

import app.dialog.PreviewDialog;
import app.pagelist.PageListManager;
import testsupport.AppTestSupport;

/**
 * The Daily tab of the running main screen: t_daily1 (1 December), b_daily1 (built in, 20
 * November) and t_future (2099, not released yet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyTabTest {
    private ActivityMain main;
    private DailyFragment daily;

    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    @Before
    public void setUp() throws Exception {
        main = (ActivityMain) AppTestSupport.startApp();
        CustomBottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        bar.dailyItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        daily = (DailyFragment) top();
        // Four rows are two month headers, each followed by one page; the unreleased page makes no
        // row.
        assertTrue(await(() -> daily.adapter.getItemCount() == 4));
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Waits until the RecyclerView has laid out a holder for the position, since early lookups
     * return null, then clicks its item view and runs the work the click posted.
     */
    private void tap(int position) throws InterruptedException {
        AtomicReference<RecyclerView.ViewHolder> holder = new AtomicReference<>();
        // updateAndGet keeps the last lookup, so the holder found inside the polling lambda can
        // still be used after the wait.
        assertTrue(await(() -> holder.updateAndGet(h -> daily.recyclerView.findViewHolderForAdapterPosition(position)) != null));
        holder.get().itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void releasedPagesAreGroupedUnderTheirMonths() {
        // November's header and page, December's header and page; the 2099 page is left out
        assertTrue(daily.adapter.dailyItems.get(0).isHeader);
        assertEquals("b_daily1", daily.adapter.dailyItems.get(1).remotePageItem.getRawId());
        assertTrue(daily.adapter.dailyItems.get(2).isHeader);
        assertEquals("t_daily1", daily.adapter.dailyItems.get(3).remotePageItem.getRawId());
    }

    @Test
    public void tappingADailyPageOpensItAndACompletedOneItsPreview() throws Exception {
        tap(3);
        assertTrue(await(() -> top() instanceof ColoringFragment && ((ColoringFragment) top()).pictureView != null));
        // Going back returns the container to the Daily tab, but the fragment there may not be the
        // object setUp stored, so it is read again.
        main.getSupportFragmentManager().popBackStackImmediate();
        DailyFragment again = (DailyFragment) top();

        AtomicReference<Boolean> saved = new AtomicReference<>();
        // Saving full progress turns the page into a completed work; the callback sets saved
        // whatever Boolean it gets, so a non-null value only means the save has finished.
        PageListManager.getInstance(RuntimeEnvironment.getApplication()).getWorkRepository().saveProgress("t_daily1", 100, saved::set);
        assertTrue(await(() -> saved.get() != null));
        daily = again;
        // The tap must wait until the list has reloaded and row 3 carries the saved work,
        // otherwise it would open the colouring screen again.
        assertTrue(await(() -> daily.adapter.getItemCount() == 4
                && daily.adapter.dailyItems.get(3).remotePageItem.getWork() != null));
        tap(3);
        assertNotNull(daily.getChildFragmentManager().findFragmentByTag(PreviewDialog.class.getSimpleName()));
    }
}
