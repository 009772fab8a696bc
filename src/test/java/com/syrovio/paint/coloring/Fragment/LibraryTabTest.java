/*
 * Checks the Library tab that the app shows first: the category grid inside LibraryHostFragment,
 * its refresh against the page server, and the outcomes of tapping a page, which are opening it,
 * previewing an existing work, offering a video first, or doing nothing for a locked page. setUp
 * needs no navigation because the host is already in the container after startApp; it takes the
 * host's first child fragment as the grid and waits for its three pages. Pages are tapped by id
 * through tapPage, and progress is saved through the work repository with a callback the test
 * waits on.
 */
package com.syrovio.paint.coloring.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.syrovio.paint.coloring.All_Activity.ActivityMain;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import app.dialog.ConfirmDialog;
import app.dialog.PreviewDialog;
import app.pagelist.PageListManager;
import testsupport.AppTestSupport;

/**
 * The Library tab of the running main screen: the "data_good" grid holds b_page1 (built in),
 * t_page1 and t_page2 (locked).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTabTest {
    private Application app;
    private ActivityMain main;
    private FragmentGallary gallery;

    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    @Before
    public void setUp() throws Exception {
        main = (ActivityMain) AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        LibraryHostFragment host = (LibraryHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The host adds its child fragments only after the looper runs, so the list is empty at
        // first.
        assertTrue(await(() -> !host.getChildFragmentManager().getFragments().isEmpty()));
        gallery = (FragmentGallary) host.getChildFragmentManager().getFragments().get(0);
        assertTrue(await(() -> gallery.iPageListAdapter.getItemCount() == 3));
    }

    private void tapPage(String id) throws InterruptedException {
        // Scans the adapter's items for the id; if the id occurs twice the last match wins, and an
        // unknown id leaves -1.
        int position = -1;
        for (int i = 0; i < gallery.iPageListAdapter.remotePageItems.size(); i++) {
            if (gallery.iPageListAdapter.remotePageItems.get(i).getRawId().equals(id)) position = i;
        }
        // The lambda below needs an effectively final copy of the position.
        int at = position;
        AtomicReference<RecyclerView.ViewHolder> holder = new AtomicReference<>();
        // Polls until the holder for that position has been laid out, keeping it for the click.
        assertTrue(await(() -> holder.updateAndGet(h -> gallery.iRecyclerView.findViewHolderForAdapterPosition(at)) != null));
        holder.get().itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Stores the interstitial counter the app reads from the "demo" preferences; commit writes
     * synchronously, so the value is in place before the next tap.
     */
    private void interstitialCount(int count) {
        app.getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putInt("interstitalAdCount", count).commit();
    }

    @Test
    public void libraryShowsTheCategoryGridWithItsTabAndRefreshes() throws Exception {
        TabLayout tabs = gallery.getParentFragment().getView().findViewById(R.id.library_host_tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals(View.GONE, gallery.iLoadingView.getVisibility());
        assertEquals(View.GONE, gallery.iNetworkFailLayout.getVisibility());
        // The count is taken first, so the wait looks for a request made by the refresh rather
        // than by setUp's loading.
        int requests = AppTestSupport.server.requestCount("/napi/number/v5_2/list/tag/data_good");
        gallery.iSwipeRefreshLayout.autoRefresh();
        assertTrue(await(() -> AppTestSupport.server.requestCount("/napi/number/v5_2/list/tag/data_good") > requests));
    }

    @Test
    public void tappingAPageDownloadsItAndOpensTheColouringScreen() throws Exception {
        tapPage("t_page1");
        assertTrue(await(() -> top() instanceof ColoringFragment
                && ((ColoringFragment) top()).pictureView != null));
        // Opening the page must leave its downloaded files on the device.
        assertTrue(PageListManager.getInstance(app).hasLocalFiles("t_page1"));
    }

    @Test
    public void pageWithAWorkOpensThePreviewWhoseDeleteRemovesIt() throws Exception {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        // A saved work at 40 % makes the tap open the preview instead of the colouring screen.
        PageListManager.getInstance(app).getWorkRepository().saveProgress("t_page1", 40, saved::set);
        assertTrue(await(() -> saved.get() != null));
        tapPage("t_page1");
        PreviewDialog preview = (PreviewDialog) gallery.getChildFragmentManager().findFragmentByTag(PreviewDialog.class.getSimpleName());
        assertNotNull(preview);
        preview.getView().findViewById(R.id.operation_trash).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The trash button asks for confirmation in a child dialog of the preview; only its
        // positive button deletes the work, which the wait sees once findWork returns null.
        ConfirmDialog confirm = (ConfirmDialog) preview.getChildFragmentManager().findFragmentByTag("confirm_trash");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> PageListManager.getInstance(app).getWorkRepository().findWork("t_page1") == null));
    }

    @Test
    public void everyThirdTapOffersAVideoThatLeadsOnToThePage() throws Exception {
        // With the counter at 3, the tap shows a dialog with a video button instead of opening the
        // page at once.
        interstitialCount(3);
        tapPage("t_page1");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(popup.findViewById(R.id.watch_video_ads_btn));
        popup.findViewById(R.id.watch_video_ads_btn).performClick();
        assertTrue(await(() -> top() instanceof ColoringFragment && ((ColoringFragment) top()).pictureView != null));
    }

    @Test
    public void lockedPageWithoutAWorkDoesNotOpen() throws Exception {
        // The data is checked first, so a page that is no longer locked is told apart from a fault
        // in the tap handling.
        ModelRemotePageItem locked = PageListManager.getInstance(app).getPageList("data_good").findById("t_page2");
        assertTrue(locked.isLock());
        tapPage("t_page2");
        // The extra idle lets any work the tap posted run before the test checks that nothing
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof LibraryHostFragment);
        assertNull(gallery.getChildFragmentManager().findFragmentByTag(PreviewDialog.class.getSimpleName()));
    }
}
