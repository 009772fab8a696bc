/*
 * Keeps a set of raw ids in a private preference file and in an in-memory map. loadAll copies the
 * file into the map once, at construction. markRemoved writes one id to the file on the IO
 * scheduler and then adds it to the map, and isRemoved answers from the map alone. Every access to
 * the map is synchronized on the instance, because writes arrive from both background and main
 * threads.
 */
package app.pagelist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.ClientProvider;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the pages whose watermark has been removed. The ids are saved in SharedPreferences, and
 * their keys are mirrored in the removed map.
 */
public class WatermarkStore {
    /**
     * volatile, so the double-checked getInstance never returns a half-built store.
     */
    public static volatile WatermarkStore instance;
    public HashMap<String, Boolean> removed = new HashMap<>();
    public Context context;
    public SharedPreferences prefs;

    public WatermarkStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.syrovio.paint.by.number.remove_watermark", Context.MODE_PRIVATE);
        // Loads in the background, so isRemoved returns false for every page until the load
        // finishes.
        loadAll();
    }

    /**
     * Receives the result on the main thread and ignores it; it only ends the chain in
     * markRemoved.
     */
    public static void onSaveResult(Boolean saved) {}

    /**
     * Only an Application context is accepted. Later calls return the first instance.
     */
    public static WatermarkStore getInstance(Context context) {
        // Checked before the instance, so even after creation a non-Application context throws.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (WatermarkStore.class) {
                if (instance == null) {
                    instance = new WatermarkStore(context);
                }
            }
        }
        return instance;
    }

    public final Boolean save(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes to disk synchronously, so this runs on the legacy client. TRUE is returned
        // whatever commit reports.
        editor.commit();
        return Boolean.TRUE;
    }

    /**
     * The lock covers only building the chain; the disk write and the map update run later on the
     * IO thread.
     */
    @SuppressLint("CheckResult")
    public synchronized void markRemoved(String rawId) {
        // An empty or null id is ignored and nothing is written.
        if (!TextUtils.isEmpty(rawId)) {
            Observable.fromCallable(() -> {
                try {
                    return persist(rawId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            })
                    .subscribeOn(ClientProvider.getIoScheduler())
                    .map(saved -> {
                        try {
                            // The map step also runs on the IO thread, since no observeOn comes
                            // before it, and the memory update follows the disk write.
                            return markRemoved(rawId, saved);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return saved;
                        }
                    })
                    .observeOn(ClientProvider.getMainScheduler())
                    .subscribe(WatermarkStore::onSaveResult, Throwable::printStackTrace);
        }
    }

    @SuppressLint("CheckResult")
    public final void loadAll() {
        // readAll runs on the IO scheduler and the merge runs on the main scheduler.
        Observable.fromCallable(() -> readAll())
                .subscribeOn(ClientProvider.getIoScheduler())
                .observeOn(ClientProvider.getMainScheduler())
                .subscribe(
                        map -> {
                            try {
                                setCache(map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        },
                        Throwable::printStackTrace
                );
    }

    /**
     * Always stores TRUE and does not use saved.
     */
    public Boolean markRemoved(String rawId, Boolean saved) {
        synchronized (this) {
            // Marking an id twice leaves one TRUE entry.
            removed.put(rawId, Boolean.TRUE);
            return Boolean.TRUE;
        }
    }

    public Boolean persist(String rawId) {
        return save(rawId, true);
    }

    /**
     * Merges into the in-memory map, so an id marked while the load ran is kept.
     */
    public synchronized void setCache(Map map) {
        // Nothing removes entries, so the map only grows while the process lives.
        removed.putAll(map);
    }

    /**
     * Values that are not Boolean still arrive as keys, and isRemoved reads only keys.
     */
    public final Map<String, Boolean> readAll() {
        // getAll returns every key in the preference file. The cast to Boolean values is
        // unchecked.
        return (Map<String, Boolean>) prefs.getAll();
    }

    /**
     * Only the key's presence counts, so a stored false also reads as removed.
     */
    public synchronized boolean isRemoved(String rawId) {
        if (TextUtils.isEmpty(rawId)) {
            return false;
        }
        return removed.containsKey(rawId);
    }
}
