/*
 * Keeps a process-wide record of unlocked page ids, stored as boolean flags in a private
 * SharedPreferences file and mirrored in unlockedMap. Construction starts an asynchronous load:
 * every flag is read on the io scheduler, then merged into the map on the main scheduler, and
 * after that onUnlocksLoaded is called. unlock(id) writes the flag first, then marks the map, then
 * calls onUnlockChanged on the main scheduler, so neither the map nor the listener changes before
 * the write has run. The map is guarded by the manager's own monitor.
 */
package app.pagelist;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import app.util.ClientProvider;

public class UnlockManager {

    /**
     * Set once by getInstance with double-checked locking; volatile lets threads that skip the
     * lock see a fully built manager.
     */
    public static volatile UnlockManager instance;

    public Context context;
    public SharedPreferences prefs;
    public HashMap<String, Boolean> unlockedMap = new HashMap<>();

    public UnlockListener listener;

    public UnlockManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.syrovio.paint.by.number.unlock",
                Context.MODE_PRIVATE);
        // Runs asynchronously, so unlockedMap is still empty when the constructor returns;
        // onUnlocksLoaded marks the end of the load.
        loadUnlocked();
    }

    private Set<String> uploadIds = new HashSet<>();

    public static UnlockManager getInstance(Context context) {
        // Only an Application context is accepted, so the singleton never holds a shorter-lived
        // context; any other context throws IllegalArgumentException even when an instance already
        // exists.
        if (context instanceof Application) {
            if (instance == null) {
                synchronized (UnlockManager.class) {
                    if (instance == null) {
                        instance = new UnlockManager(context);
                    }
                }
            }
            return instance;
        } else {
            throw new IllegalArgumentException("Please initialize with application context");
        }
    }

    /**
     * commit() blocks until the file is written, which is why unlock runs this on the io
     * scheduler; its result is not checked and true is returned in every case.
     */
    public final Boolean saveFlag(String id, boolean unlock) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(id, unlock);
        edit.commit();
        return true;
    }

    /**
     * Keeps a single listener: a new call replaces the old one, and null removes it.
     */
    public void addListener(UnlockListener listener) {
        this.listener = listener;
    }

    @SuppressLint("CheckResult")
    public synchronized void unlock(final String id) {
        if (!TextUtils.isEmpty(id)) {
            Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        // If the write throws, the callable returns null, which fromCallable
                        // signals as an error, so the map update and listener call are skipped and
                        // only the error consumer runs.
                        return persistUnlock(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }).subscribeOn(ClientProvider.getIoScheduler()).map(new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(Boolean saved) {
                    try {
                        // Runs on the io thread right after the write, since there is no observeOn
                        // before this map step.
                        return UnlockManager.this.putUnlocked(id, saved);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return saved;
                }
            }).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean saved) {
                    try {
                        UnlockManager.this.notifyUnlocked(id, saved);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, throwable -> throwable.printStackTrace());
        }
    }

    @SuppressLint("CheckResult")
    public final void loadUnlocked() {
        // An exception from the read goes to the error consumer and leaves the map and listener
        // untouched.
        Observable.fromCallable(new Callable<Map<String, Boolean>>() {
            @Override
            public Map<String, Boolean> call() {
                return UnlockManager.this.readAllFlags();
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer<Map<String, Boolean>>() {
            @Override
            public void accept(Map<String, Boolean> map) {
                try {
                    UnlockManager.this.applyLoaded(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, throwable -> throwable.printStackTrace());
    }

    /**
     * The listener always receives true, whatever saved holds.
     */
    public void notifyUnlocked(final String id, Boolean saved) {
        if (listener != null) {
            listener.onUnlockChanged(UnlockManager.this, id, true);
        }
    }

    public Boolean putUnlocked(String id, Boolean saved) {
        synchronized (this) {
            unlockedMap.put(id, true);
        }
        return true;
    }

    public Boolean persistUnlock(final String id) {
        return saveFlag(id, true);
    }

    /**
     * Merges into the map, so an id unlocked while the load ran is kept.
     */
    public void applyLoaded(Map map) {
        synchronized (this) {
            unlockedMap.putAll(map);
        }
        if (listener != null) {
            listener.onUnlocksLoaded(UnlockManager.this);
        }
    }

    public final Map<String, Boolean> readAllFlags() {
        // getAll returns every entry in the file; the cast relies on saveFlag being the writer,
        // which stores booleans.
        return (Map<String, Boolean>) prefs.getAll();
    }

    /**
     * Returns the live map, so callers must not change it. copyUnlockMap() gives a snapshot
     * instead.
     */
    public synchronized HashMap<String, Boolean> getUnlockMap() {
        return unlockedMap;
    }

    /**
     * Copied under the lock, so later unlocks do not change the returned snapshot.
     */
    public synchronized HashMap<String, Boolean> copyUnlockMap() {
        return new HashMap<>(unlockedMap);
    }

    public interface UnlockListener {
        void onUnlocksLoaded(UnlockManager manager);

        void onUnlockChanged(UnlockManager manager, String pageId, boolean unlocked);
    }
}
