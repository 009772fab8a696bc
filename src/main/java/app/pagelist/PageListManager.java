/*
 * Process-wide hub for page lists keyed by tag. It owns the category repository and fetches the
 * shared settings, work, unlock, watermark, download and built-in page singletons. It registers
 * listeners so that work, unlock and hide-complete changes are fanned out to every page list
 * created so far. Lists are made lazily by getPageList and kept in pagesByKey; lookups by page id
 * search the "latest" list, then the "daily" one.
 */
package app.pagelist;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.util.AppPrefs;
import app.util.FileUtils;

import com.syrovio.paint.coloring.model.ModelCategory;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PageListManager {

    /**
     * Files a page's work folder must hold for hasLocalFiles to report the page as available
     * locally.
     */
    public static final String[] REQUIRED_FILES = {
            "page.png", "map.png", "color_number_conf.json"
    };

    public static volatile PageListManager instance;

    public File cacheDir;
    /**
     * Filled only by getPageList. Nothing in this class removes entries, so each list lives as
     * long as the manager.
     */
    public HashMap<String, PageListRepository> pagesByKey = new HashMap();
    public CategoryListRepository categoryRepository;
    public Context context;
    public boolean hideCompleted = false;
    public WorkRepository.WorkListener workListener = new WorkChangeListener();
    public UnlockManager.UnlockListener unlockListener = new UnlockChangeListener();
    public BuiltInPageRepository.BuiltInPagesListener builtInLoadListener = new BuiltInLoadedListener();
    public AppSettings appSettings;
    public WorkRepository workRepository;
    public UnlockManager unlockManager;
    public WatermarkStore watermarkStore;
    public DownloadManager downloadManager;
    public BuiltInPageRepository builtInPages;

    /**
     * Requests the three lists once built-in pages are parsed. getPageList returns existing lists
     * untouched, so only lists created here read the built-in pages in their constructor; lists
     * that already exist are not reloaded.
     */
    public class BuiltInLoadedListener implements BuiltInPageRepository.BuiltInPagesListener {
        @Override
        public void onLoaded(BuiltInPageRepository repository) {
            PageListManager.this.getPageList("latest");
            PageListManager.this.getPageList("data_good");
            PageListManager.this.getPageList("daily");
        }
    }

    public class WorkChangeListener implements WorkRepository.WorkListener {
        @Override
        public void onWorksLoaded(WorkRepository manager) {
            syncWorkStatus();
        }

        @Override
        public void onWorkSaved(WorkRepository manager, Work work) {
            notifyWorkUpdated(work);
        }

        @Override
        public void onWorkDeleted(WorkRepository manager, Work work) {
            notifyWorkDeleted(work);
        }
    }

    public class UnlockChangeListener implements UnlockManager.UnlockListener {
        @Override
        public void onUnlocksLoaded(UnlockManager manager) {
            syncWorkStatus();
        }

        @Override
        public void onUnlockChanged(UnlockManager manager, String pageId, boolean unlocked) {
            notifyUnlocked(pageId);
        }
    }

    public interface ValueCallback<T> {
        void onValue(T item);
    }

    public static PageListManager getInstance(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (PageListManager.class) {
                if (instance == null) {
                    instance = new PageListManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Order matters: context and cacheDir are set before CategoryListRepository is built, because
     * its constructor reads the cache path and the context through this object.
     */
    public PageListManager(Context context) {
        this.context = context;
        cacheDir = new File(context.getExternalFilesDir("cache"), "page-list");
        categoryRepository = new CategoryListRepository(this);

        appSettings = AppSettings.getInstance(context);
        // observeForever must run on the main thread, so the first getInstance call must too. The
        // observer is never removed.
        appSettings.getHideComplete().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean hide) {
                onHideCompleteChanged(hide);
            }
        });

        workRepository = WorkRepository.getInstance(context);
        workRepository.addListener(workListener);

        unlockManager = UnlockManager.getInstance(context);
        unlockManager.addListener(unlockListener);

        watermarkStore = WatermarkStore.getInstance(context);

        downloadManager = DownloadManager.getInstance(context);

        builtInPages = BuiltInPageRepository.getInstance(context);
        // setListener replaces any earlier listener on the shared repository, and onLoaded fires
        // only for loads that finish after this call.
        builtInPages.setListener(builtInLoadListener);
    }

    public final void syncWorkStatus() {
        for (PageListRepository pageList : pagesByKey.values()) {
            pageList.syncWorkStatus();
        }
    }

    public final void notifyUnlocked(String pageId) {
        for (PageListRepository pageList : pagesByKey.values()) {
            pageList.onUnlocked(pageId);
        }
    }

    public final void notifyWorkUpdated(Work work) {
        for (PageListRepository pageList : pagesByKey.values()) {
            pageList.onWorkUpdated(work);
        }
    }

    public final void notifyWorkDeleted(Work work) {
        for (PageListRepository pageList : pagesByKey.values()) {
            pageList.onWorkRemoved(work);
        }
    }

    public void onHideCompleteChanged(Boolean hide) {
        setHideCompleted(hide);
    }

    public WorkRepository getWorkRepository() {
        return workRepository;
    }

    public UnlockManager getUnlockManager() {
        return unlockManager;
    }

    public WatermarkStore getWatermarkStore() {
        return watermarkStore;
    }

    /**
     * Returns null when neither list exists yet or neither holds the id.
     */
    public ModelRemotePageItem findLatestOrDailyPage(String pageId) {
        ModelRemotePageItem result = null;
        final String latestTag = "latest";
        PageListRepository latestList = pagesByKey.get(latestTag);
        if (latestList != null) {
            result = latestList.findById(pageId);
        }
        if (result == null) {
            PageListRepository dailyList = pagesByKey.get("daily");
            if (dailyList != null) {
                result = dailyList.findById(pageId);
            }
        }
        return result;
    }

    /**
     * Example: the first getPageList("daily") builds and stores a BuildInPageList, and later calls
     * return that same object.
     */
    public PageListRepository getPageList(String tag) {
        PageListRepository pageList = pagesByKey.get(tag);
        if (pageList != null) {
            return pageList;
        }
        // Lists are created on first request and kept for the life of the process. The hideCompleted
        // value at creation is passed as hideFinished.
        pageList = new BuildInPageList(this, tag, hideCompleted);
        pagesByKey.put(tag, pageList);
        return pageList;
    }

    /**
     * Whole days since the stored install date, with a missing date counting as now. Unlike
     * BuildInPageList.getDaysSinceInstall, the result is not clamped at zero.
     */
    public long getDaysSinceStart() {
        long firstSeen = AppPrefs.getRateInstallDate(getContext());
        if (firstSeen == 0) {
            firstSeen = System.currentTimeMillis();
        }
        return (System.currentTimeMillis() - firstSeen) / (1000 * 60 * 60 * 24);
    }

    public LiveData<DownloadManager.DownloadState> observePage(String pageId) {
        return downloadManager.findStateLive(pageId);
    }

    public Context getContext() {
        return context;
    }

    public LiveData<ArrayList<ModelCategory>> getCategories() {
        return categoryRepository.getLiveCategories();
    }

    /**
     * Creates the directory on first use. The result of mkdirs is ignored, so callers get the path
     * whether or not creation worked.
     */
    public File getCacheDir() {
        if (!cacheDir.exists()) {
            try {
                cacheDir.mkdirs();
            } catch (Exception e) {
            }
        }
        return cacheDir;
    }

    public BuiltInPageRepository getBuiltInPages() {
        return builtInPages;
    }

    /**
     * The lookup result goes to the download manager as is, null included, whereas savePage drops
     * a null model.
     */
    public void loadPage(String pageId) {
        ModelRemotePageItem pageItem = findLatestOrDailyPage(pageId);
        downloadManager.loadPage(pageItem);
    }

    public void savePage(ModelRemotePageItem model) {
        if (model == null) {
            return;
        }
        downloadManager.loadPage(model);
    }

    public boolean hasLocalFiles(String pageId) {
        File dir = new File(FileUtils.getWorkFolder(context, pageId));
        return FileUtils.allFilesExist(dir, REQUIRED_FILES);
    }

    /**
     * The category repository and each page list decide on their own whether a fetch is due.
     */
    public void refreshAll() {
        categoryRepository.refreshIfStale();
        for (PageListRepository pageList : pagesByKey.values()) {
            pageList.refreshIfStale();
        }
    }

    public void setHideCompleted(boolean hideCompleted) {
        // An unchanged value does nothing; lists created later get the current value through
        // getPageList.
        if (this.hideCompleted == hideCompleted) {
            return;
        }
        this.hideCompleted = hideCompleted;
        for (PageListRepository pageList : pagesByKey.values()) {
            pageList.setHideCompleted(hideCompleted);
        }
    }
}
