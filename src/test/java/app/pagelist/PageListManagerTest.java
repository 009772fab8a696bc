/*
 * Robolectric tests of the page-list layer against a local PageServer. They cover categories, tag
 * lists, the daily list, page downloads and unzipping, saved works, hide-completed filtering,
 * unlock and watermark flags, and settings. Each test starts from reset singletons and a running
 * server, gets a fresh PageListManager, and waits until its built-in pages are in memory.
 * Asynchronous results are polled with await. Server failure is switched on and off to drive the
 * error and cache paths, and request counts show when a cache or an existing file was used instead
 * of the network.
 */
package app.pagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTestSupport.await;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.syrovio.paint.coloring.model.ModelCategory;
import com.syrovio.paint.coloring.model.ModelDailyItem;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;
import com.syrovio.paint.coloring.repository.RepoAppDatabase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.util.FileUtils;
import app.viewmodel.CategoryListViewModel;
import app.viewmodel.CategoryViewModel;
import app.viewmodel.DailyViewModel;
import app.viewmodel.StoragePathViewModel;
import app.viewmodel.WorkListViewModel;
import pageserver.PageServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PageListManagerTest {
    private Application app;
    private PageServer server;
    /**
     * A new manager is taken in setUp for every test, right after the singletons are reset.
     */
    private PageListManager manager;

    /**
     * AppTestSupport.finishDownloads runs after every test, before the next setUp resets the
     * singletons.
     */
    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    /**
     * Called once per class and again in every setUp; setUp keeps the returned server to switch
     * failures and count requests.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // Singletons are reset first, so the manager obtained below reads nothing left over from
        // an earlier test.
        AppTestSupport.resetSingletons();
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        manager = PageListManager.getInstance(app);
        // Every test can then rely on the built-in page list being loaded.
        assertTrue("built-in pages load", await(() -> manager.getBuiltInPages().pageList != null));
    }

    /**
     * Raw ids in list order, so a whole list can be compared with List.of(...).
     */
    private static List<String> ids(List<ModelRemotePageItem> pages) {
        List<String> ids = new ArrayList<>();
        for (ModelRemotePageItem page : pages) {
            ids.add(page.getRawId());
        }
        return ids;
    }

    /**
     * Linear search by raw id in the current value, returning null when the id is absent.
     * getValue() is used without a null check, so callers first wait until the list exists.
     */
    private ModelRemotePageItem page(LiveData<ArrayList<ModelRemotePageItem>> pages, String id) {
        for (ModelRemotePageItem page : pages.getValue()) {
            if (page.getRawId().equals(id)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Saves progress through the work repository and waits for its callback. The result is true
     * only if the callback came in time and reported success; the && keeps a still-null result
     * from being unboxed.
     */
    private boolean save(String id, int progress) throws InterruptedException {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        manager.getWorkRepository().saveProgress(id, progress, saved::set);
        return await(() -> saved.get() != null) && saved.get();
    }

    @Test
    public void categoriesStartWithTheDefaultsThenFollowTheServerAndItsCache() throws Exception {
        // the start's own refresh has written the cache: without it only the defaults are known
        assertTrue(await(() -> !manager.categoryRepository.refreshing.get() && manager.categoryRepository.loaded.get()));
        // Deleting the cache file and failing the server leave the restarted manager with only its
        // defaults to show.
        new File(manager.getCacheDir(), "category_list").delete();
        server.setFailing(true);
        AppTestSupport.resetSingletons();
        manager = PageListManager.getInstance(app);
        CategoryListViewModel viewModel = new CategoryListViewModel(app);
        LiveData<ArrayList<ModelCategory>> categories = viewModel.getCategories();
        // Waits until the failed request has been made and its refresh has ended, so the list
        // shown is the final fallback.
        assertTrue(await(() -> server.requestCount("/napi/number/v5/list/category") > 0 && !manager.categoryRepository.refreshing.get()));
        // Index 2 exists only in the default list, whose third entry is titled Recommend.
        assertEquals("Recommend", categories.getValue().get(2).getTitle());
        server.setFailing(false);
        // Asking again, now that the server answers, replaces the defaults with the server's two
        // categories.
        viewModel.getCategories();
        assertTrue(await(() -> categories.getValue().size() == 2));
        assertEquals("Hot", categories.getValue().get(1).getTitle());
        // A successful fetch writes the cache file back.
        assertTrue(new File(manager.getCacheDir(), "category_list").isFile());
        // The count is taken after that fetch, so an unchanged count after getCategories shows
        // that the fresh list came from memory.
        int requests = server.requestCount("/napi/number/v5/list/category");
        manager.getCategories();
        assertEquals("no new request within 20 minutes", requests, server.requestCount("/napi/number/v5/list/category"));
    }

    @Test
    public void tagListMergesServerAndBuiltInPagesWithLocksAndCache() throws Exception {
        CategoryViewModel viewModel = new CategoryViewModel(app);
        viewModel.selectCategory("data_good");
        LiveData<ArrayList<ModelRemotePageItem>> pages = viewModel.getCategoryPages();
        // Waits for all three pages and for loading to end, so the merged list is final before its
        // order is checked.
        assertTrue(await(() -> pages.getValue() != null && pages.getValue().size() == 3
                && !viewModel.isCategoryLoading().getValue()));
        // The built-in page comes first, followed by the two server pages.
        assertEquals(List.of("b_page1", "t_page1", "t_page2"), ids(pages.getValue()));
        // The lock state of t_page2 comes from the merged server data.
        assertTrue(page(pages, "t_page2").isLock());
        // The server answer is cached under tag_ followed by the category id.
        assertTrue(new File(manager.getCacheDir(), "tag_data_good").isFile());
    }

    @Test
    public void serverErrorReachesTheErrorLiveDataAndRetryRecovers() throws Exception {
        server.setFailing(true);
        CategoryViewModel viewModel = new CategoryViewModel(app);
        viewModel.selectCategory("recommend");
        // The error LiveData fills in only once the failing request has come back.
        assertTrue(await(() -> viewModel.getErrorMessage().getValue() != null));
        // The message text carries the HTTP status of the failed request.
        assertTrue("the request's own error", viewModel.getErrorMessage().getValue().contains("code=500"));
        server.setFailing(false);
        viewModel.selectCategory("latest");
        // The value is read without waiting: the built-in pages of a category are set
        // synchronously, before any server answer.
        assertEquals("built-in pages without the server", List.of("b_page1", "b_daily1"), ids(viewModel.getCategoryPages().getValue()));
        viewModel.selectCategory("recommend");
        // refresh() requests the selected category again, and success sets the error back to null.
        viewModel.refresh();
        assertTrue(await(() -> viewModel.getErrorMessage().getValue() == null && !viewModel.isCategoryLoading().getValue()));
        assertNull(viewModel.getErrorMessage().getValue());
    }

    @Test
    public void dailyListGroupsReleasedPagesByMonth() throws Exception {
        DailyViewModel viewModel = new DailyViewModel(app);
        LiveData<ArrayList<ModelDailyItem>> items = viewModel.getDailyItems();
        // The three released pages must be known before the daily list is built from them.
        assertTrue(await(() -> viewModel.getReleasedPages().getValue() != null
                && viewModel.getReleasedPages().getValue().size() == 3));
        // buildDailyList runs only when called, so it is called after the pages have arrived.
        viewModel.buildDailyList();
        assertTrue(await(() -> !items.getValue().isEmpty()));
        // a page released after today is left out; the built-in page comes first in the first days
        ArrayList<ModelDailyItem> list = items.getValue();
        // Two month headers, each followed by its page: header 10, b_daily1, header 11, t_daily1.
        assertEquals(4, list.size());
        assertTrue(list.get(0).isHeader);
        assertEquals(10, list.get(0).month);
        assertEquals("b_daily1", list.get(1).remotePageItem.getRawId());
        assertEquals(11, list.get(2).month);
        assertEquals("t_daily1", list.get(3).remotePageItem.getRawId());
    }

    @Test
    public void downloadedPageIsUnzippedIntoItsWorkFolder() throws Exception {
        CategoryViewModel viewModel = new CategoryViewModel(app);
        viewModel.selectCategory("latest");
        LiveData<ArrayList<ModelRemotePageItem>> pages = viewModel.getCategoryPages();
        assertTrue(await(() -> page(pages, "t_page1") != null));
        manager.savePage(page(pages, "t_page1"));
        // the colouring screen loads it again once the zip is written, before its end is delivered
        DownloadTask task = manager.downloadManager.tasks.get("t_page1");
        // Polls up to 1000 times at 10 ms, about ten seconds, until the zip exists and StatusUtil
        // reports the task as UNKNOWN.
        for (int i = 0; i < 1000 && !(task.getFile().exists() && StatusUtil.getStatus(task) == StatusUtil.Status.UNKNOWN); i++) {
            Thread.sleep(10);
        }
        // Taken before loadPage, so the final comparison shows the zip already on disk was used
        // instead of a second download.
        int requests = server.requestCount("/pages/t_page1.zip");
        manager.loadPage("t_page1");
        List<DownloadManager.DownloadStatus> states = new ArrayList<>();
        // Every status seen is recorded, so the test can show that no FAIL appeared on the way to
        // COMPLETE.
        manager.observePage("t_page1").observeForever(state -> states.add(state.getStatus()));
        assertTrue(await(() -> manager.observePage("t_page1").getValue().getStatus() == DownloadManager.DownloadStatus.COMPLETE));
        assertFalse(states.toString(), states.contains(DownloadManager.DownloadStatus.FAIL));
        assertEquals("downloaded once", requests, server.requestCount("/pages/t_page1.zip"));
        assertTrue(manager.hasLocalFiles("t_page1"));
    }

    @Test
    public void builtInPageUnzipsFromTheAssets() throws Exception {
        // A built-in page is saved like a server page, but its zip comes from the app's assets.
        ModelRemotePageItem builtIn = manager.getBuiltInPages().getPagesByTag("latest").get(0);
        manager.savePage(builtIn);
        assertTrue(await(() -> manager.observePage("b_page1").getValue().getStatus() == DownloadManager.DownloadStatus.COMPLETE));
        // COMPLETE is reached and the page's files are on disk.
        assertTrue(manager.hasLocalFiles("b_page1"));
    }

    @Test
    public void brokenZipReportsFail() throws Exception {
        // The "broken" tag list serves t_broken, whose zip cannot be unpacked.
        PageListRepository list = manager.getPageList("broken");
        assertTrue(await(() -> list.findById("t_broken") != null));
        manager.savePage(list.findById("t_broken"));
        assertTrue( await(() -> manager.observePage("t_broken").getValue().getStatus() == DownloadManager.DownloadStatus.FAIL));
        // A failed unzip leaves no local files, so hasLocalFiles stays false.
        assertFalse(manager.hasLocalFiles("t_broken"));
    }

    @Test
    public void worksAreSavedListedRestartedAndDeletedAndListsFollow() throws Exception {
        LiveData<ArrayList<ModelRemotePageItem>> pages = manager.getPageList("latest").getPages();
        assertTrue(await(() -> page(pages, "t_page1") != null));
        // A page image and a work file are created by hand, so that restart and delete have one
        // file to keep and one to remove.
        String folder = FileUtils.getWorkFolder(app, "t_page1");
        new File(folder).mkdirs();
        FileUtils.writeText(new File(folder, "page.png"), "page");
        FileUtils.writeText(new File(FileUtils.getWorkPath(app, "t_page1")), "work");

        assertTrue(save("b_page1", 10));
        assertTrue(save("t_page1", 40));
        LiveData<ArrayList<Work>> works = new WorkListViewModel(app).getWorks();
        // The work saved last, t_page1, comes first in the works list.
        assertEquals("t_page1", works.getValue().get(0).getWorkId());
        // The already-observed page list picks up the saved progress of 40.
        assertEquals(40, page(pages, "t_page1").getWork().getProgress());

        AtomicReference<Boolean> done = new AtomicReference<>();
        // Restarting removes the work row and the work file but keeps page.png, and the page loses
        // its work in the list.
        manager.getWorkRepository().restartWork("t_page1", done::set);
        assertTrue(await(() -> done.get() != null));
        assertNull(manager.getWorkRepository().findWork("t_page1"));
        assertFalse(new File(FileUtils.getWorkPath(app, "t_page1")).exists());
        assertTrue("page files are kept", new File(folder, "page.png").exists());
        assertNull(page(pages, "t_page1").getWork());

        // Trashing with true also removes the work folder of b_page1. No callback is given, so the
        // test polls findWork instead.
        manager.getWorkRepository().trashWork("b_page1", true, null);
        assertTrue(await(() -> manager.getWorkRepository().findWork("b_page1") == null));
        assertFalse(new File(FileUtils.getWorkFolder(app, "b_page1")).exists());
        // With both works gone, the works list ends up empty.
        assertTrue(await(() -> works.getValue().isEmpty()));

        // the rows are in the database: a new repository reads them back
        assertTrue(save("t_page2", 70));
        // Clearing the static instance forces a new repository that has to read its rows from the
        // database.
        WorkRepository.instance = null;
        WorkRepository reloaded = WorkRepository.getInstance(app);
        assertTrue(await(() -> reloaded.findWork("t_page2") != null));
        assertEquals(70, reloaded.findWork("t_page2").getProgress());
    }

    @Test
    public void hideCompletedHidesFinishedPages() throws Exception {
        LiveData<ArrayList<ModelRemotePageItem>> pages = manager.getPageList("latest").getPages();
        assertTrue(await(() -> page(pages, "t_page1") != null));
        // Progress of 100 marks the page as finished.
        assertTrue(save("t_page1", 100));
        AppSettings.getInstance(app).setHideComplete(true);
        // Switching the setting on removes t_page1 from the list that is already being observed,
        // leaving the two built-in pages.
        assertTrue(await(() -> page(pages, "t_page1") == null));
        assertEquals(List.of("b_page1", "b_daily1"), ids(pages.getValue()));
        AppSettings.getInstance(app).setHideComplete(false);
        assertTrue(await(() -> page(pages, "t_page1") != null));

        // works read again from the database filter the list again: a deleted one shows its page
        AppSettings.getInstance(app).setHideComplete(true);
        assertTrue(await(() -> page(pages, "t_page1") == null));
        Work work = manager.getWorkRepository().findWork("t_page1");
        // The row is deleted directly through the DAO on another thread, joined before loadWorks
        // so the reload sees the deletion; the repository is not told about it.
        Thread delete = new Thread(() -> RepoAppDatabase.getInstance(app).workDao().delete(work));
        delete.start();
        delete.join();
        // loadWorks reads the database again; without that row the page no longer counts as
        // finished and comes back into the list.
        manager.getWorkRepository().loadWorks();
        assertTrue(await(() -> page(pages, "t_page1") != null));
    }

    @Test
    public void unlockAndWatermarkFlagsAreKeptAcrossRestarts() throws Exception {
        LiveData<ArrayList<ModelRemotePageItem>> pages = manager.getPageList("data_good").getPages();
        assertTrue(await(() -> pages.getValue() != null && page(pages, "t_page2") != null));
        // Unlocking t_page2 clears its lock in the observed list.
        manager.getUnlockManager().unlock("t_page2");
        assertTrue(await(() -> !page(pages, "t_page2").isLock()));
        manager.getWatermarkStore().markRemoved("t_page1");
        assertTrue(await(() -> manager.getWatermarkStore().isRemoved("t_page1")));

        // After the reset, a new manager has to read both flags back from storage.
        AppTestSupport.resetSingletons();
        PageListManager restarted = PageListManager.getInstance(app);
        assertTrue(await(() -> restarted.getWatermarkStore().isRemoved("t_page1")));
        assertTrue(await(() -> restarted.getUnlockManager().getUnlockMap().containsKey("t_page2")));
    }

    @Test
    public void settingsStoreKeepsEachValueInOneLiveData() throws Exception {
        // The view model hands out the settings object through which both values are set.
        AppSettings settings = new StoragePathViewModel(app).getAppSettings();
        settings.setSoundEnabled(false);
        settings.setHintPattern("circle_red_darker");
        // Values set through the view model's settings are read back through getInstance and
        // through another view model's getPath.
        assertFalse(AppSettings.getInstance(app).getSoundEnabled().getValue());
        assertEquals("circle_red_darker", new StoragePathViewModel(app).getPath().getValue());

        // Dropping the instance makes getInstance build a new one, which must read the stored
        // values again.
        AppSettings.instance = null;
        AppSettings reloaded = AppSettings.getInstance(app);
        assertFalse(reloaded.getSoundEnabled().getValue());
        assertEquals("circle_red_darker", reloaded.getHintPattern().getValue());
    }
}
