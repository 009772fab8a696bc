package app.pagelist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.ClientProvider;
import reactive.AsyncSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the pages whose watermark has been removed. The ids are saved in SharedPreferences, and
 * their keys are mirrored in the removed map.
 */
public class WatermarkManager {
    public static WatermarkManager instance;
    public HashMap<String, Boolean> removed = new HashMap<>();
    public Context context;
    public SharedPreferences prefs;

    public WatermarkManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.syrovio.paint.by.number.remove_watermark", 0);
        // Loads in the background, so isRemoved returns false for every page until the load
        // finishes.
        loadAll();
    }

    public static void onSaved(Boolean saved) {}

    /**
     * Only an Application context is accepted. Later calls return the first instance.
     */
    public static WatermarkManager getInstance(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (WatermarkManager.class) {
                if (instance == null) {
                    instance = new WatermarkManager(context);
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

    @SuppressLint("CheckResult")
    public synchronized void removeWatermark(String rawId) {
        if (!TextUtils.isEmpty(rawId)) {
            AsyncSource.fromCallable(() -> {
                try {
                    return persist(rawId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            })
                    .subscribeOn(ClientProvider.getLegacyClient())
                    .map(saved -> {
                        try {
                            return markRemoved(rawId, saved);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return saved;
                        }
                    })
                    .observeOn(ClientProvider.getCallbackScheduler())
                    .subscribe(WatermarkManager::onSaved, Throwable::printStackTrace);
        }
    }

    @SuppressLint("CheckResult")
    public final void loadAll() {
        AsyncSource.fromCallable(() -> readAll())
                .subscribeOn(ClientProvider.getLegacyClient())
                .observeOn(ClientProvider.getCallbackScheduler())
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
            HashMap<String, Boolean> map = removed;
            Boolean value = Boolean.TRUE;
            map.put(rawId, value);
            return value;
        }
    }

    public Boolean persist(String rawId) {
        return save(rawId, true);
    }

    /**
     * Replaces the in-memory map instead of merging into it.
     */
    public void setCache(Map map) {
        removed = new HashMap<>(map);
    }

    public final Map<String, Boolean> readAll() {
        // getAll returns every key in the preference file. The cast to Boolean values is
        // unchecked.
        return (Map<String, Boolean>) prefs.getAll();
    }

    /**
     * Only the key's presence counts, so a stored false also reads as removed.
     */
    public boolean isRemoved(String rawId) {
        if (TextUtils.isEmpty(rawId)) {
            return false;
        }
        return removed.containsKey(rawId);
    }
}
