/*
 * Reads the list of pages bundled in the app's assets once per process and serves filtered copies
 * of it by tag. Loading starts in the constructor: the JSON is parsed on the IO scheduler, and the
 * result is stored and reported to the single listener on the main scheduler. Until that finishes,
 * pageList is null and getPagesByTag returns an empty list.
 */
package app.pagelist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import app.util.ClientProvider;
import app.util.FileUtils;

import com.syrovio.paint.coloring.model.ModelRemoteData;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;

import io.reactivex.Observable;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class BuiltInPageRepository {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile BuiltInPageRepository instance;

    public ArrayList<ModelRemotePageItem> pageList;

    /**
     * Only one listener is held; setListener replaces any earlier one, and a listener set after
     * the load finished gets no callback.
     */
    public BuiltInPagesListener listener;

    public interface BuiltInPagesListener {
        void onLoaded(BuiltInPageRepository repository);
    }

    public static BuiltInPageRepository getInstance(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (BuiltInPageRepository.class) {
                if (instance == null) {
                    instance = new BuiltInPageRepository(context);
                }
            }
        }
        return instance;
    }

    public Context context;

    public BuiltInPageRepository(Context context) {
        this.context = context;
        loadBuiltInPages();
    }

    public void setListener(BuiltInPagesListener listener) {
        this.listener = listener;
    }

    @SuppressLint("CheckResult")
    public final void loadBuiltInPages() {
        // Parse errors are printed and turn into a null result; RxJava 2 rejects a null from
        // fromCallable with a NullPointerException, which goes to ErrorTraceConsumer instead of
        // onPagesLoaded.
        Observable.<ArrayList<ModelRemotePageItem>>fromCallable(new Callable<ArrayList<ModelRemotePageItem>>() {
                    @Override
                    public ArrayList<ModelRemotePageItem> call() {
                        ArrayList<ModelRemotePageItem> pageList = null;
                        try {
                            pageList = parseBuiltInPages();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return pageList;
                    }
                }).subscribeOn(ClientProvider.getIoScheduler())
                .observeOn(ClientProvider.getMainScheduler())
                .subscribe(new Consumer<ArrayList<ModelRemotePageItem>>() {
                    @Override
                    public void accept(ArrayList<ModelRemotePageItem> pageList) {
                        try {
                            onPagesLoaded(pageList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, ErrorTraceConsumer.INSTANCE);
    }

    /**
     * @param pageList maybe null
     */
    public void onPagesLoaded(ArrayList<ModelRemotePageItem> pageList) {
        // A null list leaves any earlier pageList in place and notifies nobody.
        if (pageList != null) {
            this.pageList = pageList;
            BuiltInPagesListener listener = BuiltInPageRepository.this.listener;
            if (listener != null) {
                listener.onLoaded(this);
            }
        }
    }

    public final ArrayList<ModelRemotePageItem> parseBuiltInPages() throws IOException {
        // Throws IOException when the asset is missing or unreadable; loadBuiltInPages catches it.
        String json = FileUtils.readStreamText(context.getAssets().open("build_in_pages/list.json"));
        return ModelRemoteData.parse(json).data;
    }

    /**
     * Returns a new list on each call, so callers may change it without touching pageList, though
     * the items themselves are shared. A null tag or "latest" yields every page; any other tag
     * yields the pages whose tag list contains it, skipping pages with no tags.
     */
    public ArrayList<ModelRemotePageItem> getPagesByTag(String tag) {
        ArrayList<ModelRemotePageItem> result = new ArrayList<>();
        if (pageList == null) {
            return result;
        }
        if (tag == null || tag.equals("latest")) {
            result.addAll(pageList);
        } else {
            for (ModelRemotePageItem modelPageItem : pageList) {
                ArrayList<String> tags = modelPageItem.getTags();
                if (tags != null && tags.contains(tag)) {
                    result.add(modelPageItem);
                }
            }
        }
        result.toString();
        return result;
    }
}
