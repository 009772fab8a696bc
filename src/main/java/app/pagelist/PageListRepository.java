/*
 * Loads one tag's page list, matches each page with the user's saved work and unlock state from
 * the host, and publishes the filtered list through LiveData. Data flows from loadCache or
 * fetchRemote into the synchronized parseData. parseData skips unchanged JSON by its MD5, rebuilds
 * allItems and itemsById, and calls refreshVisible to post a new visible list. Work, removal and
 * unlock callbacks change single items, then refilter or repost. Work runs on ClientProvider
 * schedulers, so updates are posted rather than set.
 */
package app.pagelist;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util.ClientProvider;
import app.util.FileUtils;
import app.util.DensityUtils;
import app.util.HttpClients;
import app.util.Md5Utils;

import com.syrovio.paint.coloring.model.ModelRemoteData;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;

import okhttp3.Response;
import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One tag's page list. It shows cached JSON first, then refreshes from the network at most once
 * per refreshInterval; 1200000 ms is 20 minutes. Pages with finished work can be hidden.
 */
public class PageListRepository {
    // Minimum time between two remote requests, in milliseconds.
    public static long refreshInterval = 1200000L;
    /**
     * Created lazily by getPages; until then, refreshVisible and notifyPages only update
     * visiblePages.
     */
    public MutableLiveData<ArrayList<ModelRemotePageItem>> pagesLive;
    public ArrayList<ModelRemotePageItem> visiblePages;
    /**
     * MD5 of the last accepted JSON, null until the first accept.
     */
    public String dataHash;
    /**
     * Starts at 0, so the first refreshIfStale always requests if the network is connected.
     */
    public long lastLoadTime = 0L;
    public ArrayList<ModelRemotePageItem> allItems = new ArrayList<>();
    /**
     * Lookup by raw id for the single-page callbacks, rebuilt together with allItems on every
     * accepted parse.
     */
    public HashMap<String, ModelRemotePageItem> itemsById = new HashMap<>();
    public MutableLiveData<Boolean> loadingLive = new MutableLiveData<>(Boolean.FALSE);
    public MutableLiveData<String> errorLive = new MutableLiveData<>(null);
    /**
     * requesting allows only one request in flight. loaded turns true after the first accepted
     * parse and then blocks cache loads.
     */
    public AtomicBoolean requesting = new AtomicBoolean(false);
    public AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Built once in the constructor, so a later change to tag changes the cache file but not the
     * request.
     */
    public final String url;
    public String tag;
    /**
     * Supplies the context, cache directory, day count, work repository and unlock manager.
     */
    public PageListManager host;
    public boolean hideFinished;

    /**
     * "daily" uses its own list path, and other tags carry the tag and repository days. refresh
     * runs before any caller can observe, so early results go only into visiblePages.
     */
    public PageListRepository(PageListManager host, String tag, boolean hideFinished) {
        String server = System.getProperty("coloring.server", "https://api.coloring.example");
        // For example, tag "animal" with 12 days gives a request path ending in
        // list/tag/animal?days=12.
        url = "daily".equals(tag) ? server + "/napi/number/v5_2/list/daily"
                : server + "/napi/number/v5_2/list/tag/" + tag + "?days=" + host.getDaysSinceStart();
        this.tag = tag;
        this.host = host;
        this.hideFinished = hideFinished;
        // Called last, after host and tag are set, because loadCache needs the cache directory and
        // refreshIfStale needs the context from host.
        refresh();
    }

    /**
     * A page is hidden only when hideFinished is set and its work has progress of at least 100.
     * Pages without work are always kept. A new list is built each time, so lists already
     * published are never changed.
     */
    public void refreshVisible() {
        Thread.currentThread().getName();
        ArrayList<ModelRemotePageItem> list = new ArrayList<>();
        for (ModelRemotePageItem item : allItems) {
            if (hideFinished && item.getWork() != null && item.getWork().getProgress() >= 100) {
                continue;
            }
            list.add(item);
        }
        visiblePages = list;
        // Read into a local once, so the null check and the post see the same object.
        MutableLiveData<ArrayList<ModelRemotePageItem>> live = pagesLive;
        if (live != null) {
            // postValue is used because this runs on background threads. Several posts before the
            // main thread runs deliver only the last list.
            live.postValue(list);
        }
        list.size();
        toString();
    }

    public void notifyPages() {
        MutableLiveData<ArrayList<ModelRemotePageItem>> live = pagesLive;
        if (live != null) {
            // Reposts the same list object, so observers redraw the items whose work or lock
            // changed in place.
            live.postValue(visiblePages);
        }
    }

    public void setHideCompleted(boolean hideFinished) {
        // Equal values return early, so repeating the current setting posts nothing.
        if (this.hideFinished != hideFinished) {
            this.hideFinished = hideFinished;
            refreshVisible();
        }
    }

    @SuppressLint("CheckResult")
    public void fetchRemote() {
        // Only one request runs at a time. The flag is cleared in both onRequestError and
        // onRequestFinished.
        if (requesting.compareAndSet(false, true)) {
            // The previous error is cleared before loading starts, so observers never see an old
            // message during a new request.
            errorLive.postValue(null);
            loadingLive.postValue(Boolean.TRUE);
            // Exceptions from fetch are printed here and passed on to onRequestError, which puts
            // their message in errorLive.
            Observable.fromCallable(() -> {
                // fetch blocks on the IO scheduler; the handlers below run on the computation
                // scheduler.
                try {
                    return fetch();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            })
                    .subscribeOn(ClientProvider.getIoScheduler())
                    .observeOn(ClientProvider.getComputationScheduler())
                    .doFinally(() -> {
                        try {
                            // doFinally runs after the success or error handler, so loading turns
                            // false only once the result has been applied.
                            onRequestFinished();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .subscribe(
                            response -> {
                                try {
                                    // Each handler catches its own exceptions, so a parse failure
                                    // is printed instead of being routed into the error handler.
                                    onRequestSuccess(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> {
                                try {
                                    onRequestError(error);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                    );
        }
    }

    /**
     * The cache is read only until some data has been accepted. After that, only the network can
     * replace pages.
     */
    public void refresh() {
        if (!loaded.get()) {
            loadCache();
        }
        // Runs whether or not the cache was read, so a fresh repository shows cached pages and
        // requests new ones together.
        refreshIfStale();
    }

    /**
     * A full refilter is needed only when the updated page may now be hidden. Otherwise the same
     * list is sent again.
     */
    public void onWorkUpdated(Work work) {
        if (work != null) {
            // Works whose raw id is not in the current list are ignored.
            ModelRemotePageItem item = itemsById.get(work.getRawId());
            if (item != null) {
                item.setWork(work);
                // For example, with hideFinished on, a work that reaches progress 100 removes its
                // page from the list; at progress 60 the page stays and the list is reposted.
                if (hideFinished && work.getProgress() >= 100) {
                    refreshVisible();
                } else {
                    notifyPages();
                }
            }
        }
    }

    /**
     * A page that has any work, or that appears in the unlock map, is unlocked. Nothing here locks
     * a page again. The list is filtered again, as the works may have finished or gone.
     */
    public void syncWorkStatus() {
        HashMap<String, Work> works = host.getWorkRepository().getWorkMap();
        HashMap<String, Boolean> unlocked = host.getUnlockManager().getUnlockMap();
        for (ModelRemotePageItem item : allItems) {
            // Pages without work get null, which also clears a work removed since the last sync.
            item.setWork(works.get(item.getRawId()));
            // Only the presence of the raw id in the unlock map counts; its Boolean value is not
            // read.
            if (item.getWork() != null || (item.isLock() && unlocked.get(item.getRawId()) != null)) {
                item.setLock(false);
            }
        }
        refreshVisible();
    }

    /**
     * A finished work that is deleted may make a hidden page visible again, so the list is
     * filtered again.
     */
    public void onWorkRemoved(Work work) {
        if (work != null) {
            ModelRemotePageItem item = itemsById.get(work.getRawId());
            if (item != null) {
                item.setWork(null);
                // Uses the removed work's own progress, since only a finished work could have
                // hidden the page.
                if (hideFinished && work.getProgress() >= 100) {
                    refreshVisible();
                } else {
                    notifyPages();
                }
            }
        }
    }

    public void onUnlocked(String rawId) {
        // Empty or unknown ids do nothing.
        if (!TextUtils.isEmpty(rawId)) {
            ModelRemotePageItem item = itemsById.get(rawId);
            if (item != null) {
                item.setLock(false);
                notifyPages();
            }
        }
    }

    /**
     * Cache data is ignored once anything is loaded, while network data is always checked. A null,
     * unparseable or empty list leaves the current pages unchanged.
     */
    public final synchronized void parseData(String json, boolean fromCache) {
        // A null json throws here. When a cache read fails it passes null, and the catch around
        // onCacheLoaded prints that exception.
        json.length();
        // For example, once a network list is accepted, a cache read that finishes later is
        // dropped here without parsing.
        if (!fromCache || !loaded.get()) {
            ModelRemoteData data = ModelRemoteData.parse(json);
            if (data != null) {
                ArrayList<ModelRemotePageItem> items = data.data;
                if (items != null && items.size() != 0) {
                    String hash = null;
                    // The first accepted data always passes, because dataHash is still null. Later
                    // JSON that is identical, or whose hash is null, is skipped.
                    if (dataHash != null) {
                        hash = Md5Utils.md5Hex(json);
                        // Unchanged data needs no update.
                        if (hash == null || dataHash.equals(hash)) {
                            return;
                        }
                    }
                    // Either reuses the hash computed for the comparison or, on the first accept,
                    // computes it now.
                    dataHash = hash == null ? Md5Utils.md5Hex(json) : hash;
                    onPagesChanged(data.data);
                    HashMap<String, Work> works = host.getWorkRepository().getWorkMap();
                    HashMap<String, Boolean> unlocked = host.getUnlockManager().copyUnlockMap();
                    for (ModelRemotePageItem item : data.data) {
                        item.setWork(works.get(item.getRawId()));
                        if (item.getWork() != null || (item.isLock() && unlocked.get(item.getRawId()) != null)) {
                            item.setLock(false);
                        }
                    }
                    // The list and map are replaced with new objects rather than changed in place.
                    allItems = data.data;
                    HashMap<String, ModelRemotePageItem> map = new HashMap<>();
                    for (ModelRemotePageItem item : allItems) {
                        map.put(item.getRawId(), item);
                    }
                    itemsById = map;
                    // loaded is set later in this call, but a cache load that arrives meanwhile
                    // waits on the method lock and is rejected by the fromCache check once it gets
                    // in.
                    refreshVisible();
                    loaded.set(true);
                    // Only network data is written back, so the cache always holds the last
                    // response that was accepted.
                    if (!fromCache) {
                        try {
                            // A failed cache write is printed and does not undo the accepted data.
                            ModelRemoteData.updateCache(json, getCacheFile());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    public final void loadCache() {
        if (!loaded.get()) {
            File cacheFile = getCacheFile();
            // Without a cache file nothing is posted, and the pages stay null until a request
            // succeeds.
            if (cacheFile.exists()) {
                Observable.fromCallable(() -> {
                    String content;
                    try {
                        content = FileUtils.readFileText(cacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        content = null;
                    }
                    return content;
                })
                        .subscribeOn(ClientProvider.getIoScheduler())
                        .observeOn(ClientProvider.getComputationScheduler())
                        .subscribe(
                                content -> {
                                    try {
                                        onCacheLoaded(content);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                },
                                Throwable::printStackTrace
                        );
            }
        }
    }

    public void onRequestError(Throwable error) {
        requesting.set(false);
        // getMessage may be null, and errorLive then holds the same value as in the no-error
        // state.
        errorLive.postValue(error.getMessage());
        error.printStackTrace();
    }

    public void onRequestSuccess(Response response) throws IOException {
        // string reads the whole body and closes it. A parse that is skipped as unchanged still
        // counts as a successful load for the timer.
        parseData(response.body().string(), false);
        // Set only on success, so after an error the next refreshIfStale tries again straight
        // away.
        lastLoadTime = System.currentTimeMillis();
    }

    public void onRequestFinished() {
        requesting.set(false);
        loadingLive.postValue(Boolean.FALSE);
    }

    public Response fetch() {
        // Runs blocking on the IO scheduler and returns the raw response for onRequestSuccess.
        return HttpClients.fetch(url);
    }

    public void onCacheLoaded(String content) {
        parseData(content, true);
    }

    /**
     * Every call may start a refresh. The LiveData is created on first use from visiblePages,
     * which is null until data has been parsed.
     */
    public LiveData<ArrayList<ModelRemotePageItem>> getPages() {
        refreshIfStale();
        if (pagesLive == null) {
            pagesLive = new MutableLiveData<>(visiblePages);
        }
        return pagesLive;
    }

    public LiveData<Boolean> getLoading() {
        return loadingLive;
    }

    public LiveData<String> getError() {
        return errorLive;
    }

    public final File getCacheFile() {
        File dir = host.getCacheDir();
        // One file per tag; for example, tag_daily for the daily list.
        return new File(dir, "tag_" + tag);
    }

    public ModelRemotePageItem findById(String rawId) {
        // Locks on this like parseData, so a lookup waits until a parse has finished swapping the
        // map.
        synchronized (this) {
            return itemsById.get(rawId);
        }
    }

    /**
     * A request needs both the elapsed interval and a connected network.
     */
    public void refreshIfStale() {
        // For example, 10 minutes after a successful load the elapsed 600000 ms is below 1200000,
        // so nothing is requested; at 20 minutes a request starts.
        if (System.currentTimeMillis() - lastLoadTime >= refreshInterval
                && DensityUtils.isNetworkAvailable(host.getContext())) {
            // fetchRemote itself drops the call while a request is in flight.
            fetchRemote();
        }
    }

    /**
     * Subclass hook, called after the hash check and before works and locks are applied.
     */
    public void onPagesChanged(ArrayList<ModelRemotePageItem> list) {}
}
