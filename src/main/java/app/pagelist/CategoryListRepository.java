/*
 * Holds the list of page categories: first three defaults, then a cached copy of the last server
 * response, then fresh server data. initialize starts both the cache read and a refresh, which
 * finish in no fixed order. applyCategories settles this by letting cache data apply only while
 * loaded is false and by skipping any response whose MD5 matches contentKey. Applied lists replace
 * categories and are posted to liveCategories, and lists from the server are also written to the
 * cache file.
 */
package app.pagelist;

import okhttp3.Response;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util.ClientProvider;
import app.util.DensityUtils;
import app.util.FileUtils;
import app.util.HttpClients;
import app.util.LogHelper;
import app.util.Md5Utils;

import com.syrovio.paint.coloring.model.ModelCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class CategoryListRepository {

    /**
     * 20 minutes (1,200,000 ms) between server fetches; the field is static, so one value covers
     * every instance.
     */
    public static long refreshIntervalMs = 20 * 60 * 1000L;

    public PageListManager pageManager;
    /**
     * Set only after a fetch succeeds. The initial 0 makes the first refreshIfStale fetch, and
     * failures leave it alone so the next check retries.
     */
    public long lastRefreshTime = 0;
    public AtomicBoolean refreshing = new AtomicBoolean(false);
    public AtomicBoolean loaded = new AtomicBoolean(false);
    public String contentKey = null;

    public ArrayList<ModelCategory> categories;
    public MutableLiveData<ArrayList<ModelCategory>> liveCategories;

    public static class CategoryListTypeToken extends TypeToken<ArrayList<ModelCategory>> {
    }

    public CategoryListRepository(PageListManager manager) {
        // Defaults and pageManager must be set before initialize, which reads the cache path and
        // the context through pageManager.
        categories = buildDefaultCategories();
        pageManager = manager;
        initialize();
    }

    /**
     * Returns null for null input, for text Gson cannot parse, and for empty text, which Gson maps
     * to null.
     */
    public static ArrayList<ModelCategory> parseCategories(String response) {
        if (response == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            CategoryListTypeToken listType = new CategoryListTypeToken();
            return gson.fromJson(response, listType.getType());
        } catch (Exception e) {
            e.toString();
            return null;
        }
    }

    @SuppressLint("CheckResult")
    public void refresh() {
        // Only the caller that flips false to true proceeds; doFinally or onRefreshError sets it
        // back.
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        refreshing.set(true);
        String lang = DensityUtils.getLanguage();
        // The server base comes from the "pages.server" system property when set, and the device
        // language goes into the query.
        String url = System.getProperty("pages.server", "https://api.pages.example") + "/napi/number/v5/list/category?lang=" + lang;

        Observable.fromCallable(
                new Callable<Response>() {
                    @Override
                    public Response call() {
                        Response response = null;
                        try {
                            // A failed fetch returns null, which RxJava 2 turns into a
                            // NullPointerException delivered to onRefreshError.
                            response = HttpClients.fetch(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return response;
                    }
                })
                .subscribeOn(ClientProvider.getIoScheduler())
                .observeOn(ClientProvider.getComputationScheduler())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        try {
                            onRefreshFinished();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) {
                        try {
                            onRefreshSuccess(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        try {
                            onRefreshError(throwable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void onRefreshError(Throwable error) {
        refreshing.set(false);
        error.printStackTrace();
        LogHelper.log(Log.WARN, "CategoryList", "category refresh failed", error);
    }

    public void onRefreshSuccess(Response response) throws IOException {
        // The body is read whatever the HTTP status; text that doesn't parse to a non-empty list
        // is ignored by applyCategories.
        String text = response.body().string();
        applyCategories(text, false);
        // Recorded even when the content was unchanged or ignored, which still postpones the next
        // fetch by refreshIntervalMs.
        lastRefreshTime = System.currentTimeMillis();
    }

    public void onRefreshFinished() {
        refreshing.set(false);
    }

    // cached data is ignored once loaded; unchanged content is detected by its hash
    public final void applyCategories(String response, boolean byInit) {
        // Example: the cache is applied first, setting contentKey to its hash and loaded to true.
        // A server response with identical text then matches that hash and returns without posting
        // or writing, while a different one replaces the list and the cache file.
        ArrayList<ModelCategory> list = parseCategories(response);
        if (list == null || list.size() == 0) {
            return;
        }
        if (byInit) {
            if (loaded.get()) {
                return;
            }
        }
        String newKey = null;
        if (contentKey != null) {
            newKey = Md5Utils.md5Hex(response);
            if (newKey == null || contentKey.equals(newKey)) {
                return;
            }
        }
        // On the first apply contentKey was null, so the hash is computed here. A null hash leaves
        // contentKey null, and the next response is hashed again.
        if (newKey == null) {
            newKey = Md5Utils.md5Hex(response);
        }
        contentKey = newKey;
        categories = list;
        MutableLiveData<ArrayList<ModelCategory>> liveData = liveCategories;
        if (liveData != null) {
            // postValue is used because this runs on the computation scheduler. LiveData delivers
            // on the main thread and may keep only the latest of several quick posts.
            liveData.postValue(list);
        }
        loaded.set(true);
        // Only server data is written; text read from the cache file is not written back.
        if (!byInit) {
            try {
                File file = getCacheFile();
                FileUtils.writeText(file, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("CheckResult")
    public final void loadFromCache() {
        if (loaded.get()) {
            return;
        }
        final File cacheFile = getCacheFile();
        if (!cacheFile.exists()) {
            return;
        }
        Observable.<String>fromCallable(new Callable<String>() {
            @Override
            public String call() {
                String response = null;
                try {
                    response = FileUtils.readFileText(cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }
        })
                .subscribeOn(ClientProvider.getIoScheduler())
                .observeOn(ClientProvider.getComputationScheduler())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) {
                        try {
                            onCacheLoaded(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, CacheLoadFailureConsumer.INSTANCE);
    }

    public static void logCacheLoadError(Throwable throwable) {
        throwable.printStackTrace();
        LogHelper.log(Log.WARN, "CategoryList", "load from cache failed", throwable);
    }

    public void onCacheLoaded(String response) {
        applyCategories(response, true);
    }

    public final void initialize() {
        if (!loaded.get()) {
            loadFromCache();
        }
        refreshIfStale();
    }

    /**
     * The LiveData is created once, holding whatever categories are current at that moment,
     * defaults included. Every call may also start a refresh.
     */
    public LiveData<ArrayList<ModelCategory>> getLiveCategories() {
        if (liveCategories == null) {
            liveCategories = new MutableLiveData<ArrayList<ModelCategory>>(categories);
        }
        refreshIfStale();
        return liveCategories;
    }

    public final File getCacheFile() {
        File cacheDir = pageManager.getCacheDir();
        return new File(cacheDir, "category_list");
    }

    public final ArrayList<ModelCategory> buildDefaultCategories() {
        ArrayList<ModelCategory> list = new ArrayList<ModelCategory>();
        list.add(new ModelCategory("Latest", "latest"));
        // The tags "latest" and "data_good" are the same keys PageListManager requests when
        // built-in pages arrive.
        list.add(new ModelCategory("Hot", "data_good"));
        list.add(new ModelCategory("Recommend", "recommend"));
        return list;
    }

    public void refreshIfStale() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastRefreshTime;
        // Example: with lastRefreshTime at 0 the elapsed time is the full clock value, so a fetch
        // starts. Ten minutes after a success the elapsed time is 600,000, below 1,200,000, so
        // nothing happens. Without network nothing is sent and the timestamp stays put.
        if (elapsed >= refreshIntervalMs) {
            Context context = pageManager.getContext();
            if (DensityUtils.isNetworkAvailable(context)) {
                refresh();
            }
        }
    }
}
