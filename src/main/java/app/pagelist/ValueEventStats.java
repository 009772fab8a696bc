/*
 * Records usage events and keeps hourly counters of completed pictures and earned rewards,
 * covering the 24 hours after the date returned by AppPrefs.getRateInstallDate. A boolean
 * milestone flag is set the first time a count threshold is met. The track methods run the record
 * work on the io scheduler and hand the result to an observer that ignores it. Each record call
 * turns the elapsed time into an hour bucket, increments that bucket in an array loaded lazily
 * from SharedPreferences, tests the thresholds through meetsThreshold, marks any newly met flag,
 * and writes the array back as comma-separated text.
 */
package app.pagelist;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovio.paint.coloring.model.ModelBaseRemoteLog;

import java.util.HashMap;
import java.util.concurrent.Callable;

import app.util.AppPrefs;
import app.util.ClientProvider;

public class ValueEventStats {

    public static String colorStartKey = "color_start";
    public static String colorDoneKey = "color_done";
    public static String colorDone3In6hKey = "color_done_3_in_6h";
    public static String colorDone3In24hKey = "color_done_3_in_24h";
    public static String colorDone5In24hKey = "color_done_5_in_24h";
    public static String reward3In24hKey = "reward_3_in_24h";
    public static String reward5In24hKey = "reward_5_in_24h";

    /**
     * Maps event keys to fixed event name strings; checkEventName looks keys up here, and a key
     * with no entry gives a null name.
     */
    public static HashMap<String, String> eventNames = new HashMap<String, String>() {
        {
            put(colorStartKey, "lvi8sr");
            put(colorDoneKey, "9zi6d7");
            put(colorDone3In6hKey, "9z3aqu");
            put(colorDone3In24hKey, "19vmu7");
            put(colorDone5In24hKey, "bawdvc");
        }
    };

    /**
     * One count per hour, so events more than 24 hours after the stored date are not counted.
     */
    public static int colorDoneBuckets = 24;
    public static int rewardBuckets = 24;

    public static String activeStatsKey = "pref_active_stats";
    public static String colorDoneStatsKey = "pref_color_done_stats";
    public static String rewardSuccessStatsKey = "pref_reward_success_stats";

    /**
     * Null until the first record call loads them from prefs; after that the in-memory arrays are
     * what later calls update and save.
     */
    public int[] colorDoneCounts;
    public int[] rewardCounts;

    public volatile static ValueEventStats instance;
    public Context context;
    public SharedPreferences prefs;

    /**
     * Receives every track result and ignores it. The track callables return null on exception,
     * and fromCallable signals a null result as an error, so failures end quietly in onError.
     */
    public Observer<Object> observer = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable disposable) {

        }

        @Override
        public void onNext(Object o) {

        }

        @Override
        public void onError(Throwable ex) {

        }

        @Override
        public void onComplete() {

        }
    };

    public ValueEventStats(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.syrovio.paint.coloringgame.value_event_stats",
                Context.MODE_PRIVATE);
        // Replaces RxJava's process-wide error handler, so errors that cannot reach a subscriber
        // are printed rather than passed to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(throwable -> throwable.printStackTrace());
    }

    /**
     * Unlike UnlockManager's getter, any context is accepted; only the first call's context is
     * used, and the constructor keeps its application context.
     */
    public static ValueEventStats getInstance(Context context) {
        if (instance == null) {
            synchronized (ValueEventStats.class) {
                if (instance == null) {
                    instance = new ValueEventStats(context);
                }
            }
        }
        return instance;
    }

    public void preloadStats(final String pictureId, final String fromSource, final int position) {
        Observable.fromCallable(() -> Boolean.TRUE).subscribeOn(ClientProvider.getIoScheduler())
                .subscribe(observer);
    }

    /**
     * commit() blocks until written; the record paths reach it on the io scheduler.
     */
    public void markFlag(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, true);
        edit.commit();
    }

    public final void checkEventName(String eventFlagKey) {
        String eventName = eventNames.containsKey(eventFlagKey) ? eventNames.get(eventFlagKey) : null;
        TextUtils.isEmpty(eventName);
    }

    public final void markIfThreshold(String flag, int count, int buckets, int[] recentCounts) {
        // The flag is checked first, so each milestone is marked at most once and is not evaluated
        // again after that.
        if (!isFlagSet(flag) && meetsThreshold(count, buckets, recentCounts)) {
            checkEventName(flag);
            markFlag(flag);
        }
    }

    public final void recordRewardEvent() {
        // Once the 5-in-24h reward flag is set, no further reward events are counted or saved.
        if (!isFlagSet(reward5In24hKey)) {
            if (rewardCounts == null) {
                rewardCounts = loadCounts(rewardSuccessStatsKey, rewardBuckets);
            }
            long index = System.currentTimeMillis() - AppPrefs.getRateInstallDate(context);
            // Example: 5.5 hours after the stored date the difference is 19,800,000 ms, and
            // dividing by 3,600,000 gives bucket 5. Division truncates toward zero, so a date less
            // than an hour in the future still lands in bucket 0. Only a date more than an hour
            // ahead, or 24 hours or more elapsed, falls outside the array; both skip counting and
            // saving.
            int hours = (int) (index / (1000 * 3600));
            if (hours >= 0 && hours < rewardCounts.length) {
                rewardCounts[hours]++;
                // Example: 1 in bucket 0 and 2 in bucket 3 sum to 3, which sets the 3-in-24h flag
                // but not the 5-in-24h one.
                markIfThreshold(reward3In24hKey, 3, 24, rewardCounts);
                markIfThreshold(reward5In24hKey, 5, 24, rewardCounts);
                saveCounts(rewardSuccessStatsKey, rewardCounts);
            }
        }
    }

    public final void recordColorDoneEvent() {
        if (!isFlagSet(colorDone5In24hKey)) {
            if (colorDoneCounts == null) {
                colorDoneCounts = loadCounts(colorDoneStatsKey, colorDoneBuckets);
            }
            long index = System.currentTimeMillis() - AppPrefs.getRateInstallDate(context);
            int hours = (int) (index / (1000 * 3600));
            if (hours >= 0 && hours < colorDoneCounts.length) {
                colorDoneCounts[hours]++;
                // The 6-bucket check sums hours 0 to 5 only. Three completions in hour 2 meet it;
                // completions in hours 0, 4 and 10 sum to 2 there and do not.
                markIfThreshold(colorDone3In6hKey, 3, 6, colorDoneCounts);
                markIfThreshold(colorDone3In24hKey, 3, 24, colorDoneCounts);
                markIfThreshold(colorDone5In24hKey, 5, 24, colorDoneCounts);
                saveCounts(colorDoneStatsKey, colorDoneCounts);
            }
        }
    }

    /**
     * saveCounts leaves a trailing comma, which String.split drops, so a saved array of len counts
     * splits back into exactly len parts. Text with any other number of parts falls back to zeros.
     * A non-numeric part throws NumberFormatException to the caller.
     */
    public final int[] loadCounts(String key, int len) {
        int[] counts = new int[len];
        String str = prefs.getString(key, "");
        boolean readSuccessful = false;
        if (!TextUtils.isEmpty(str)) {
            String[] strings = str.split(",");
            if (strings != null && strings.length == len) {
                readSuccessful = true;
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = Integer.parseInt(strings[i]);
                }
            }
        }
        if (!readSuccessful) {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = 0;
            }
            // Only the active-stats key starts with one count in hour 0 when nothing valid is
            // stored.
            if (activeStatsKey.equals(key)) {
                counts[0] = 1;
            }
        }

        return counts;
    }

    public final void saveCounts(String key, int[] counts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < counts.length; i++) {
            builder.append(counts[i]);
            builder.append(",");
        }
        // Example: {1,0,2} is stored as "1,0,2,". apply() writes in the background, so the caller
        // is not blocked.
        prefs.edit().putString(key, builder.toString()).apply();
    }

    public void trackReward(final String reward) {
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return onRewardEarned(reward);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).subscribe(observer);

    }

    public void trackColorStart(final String pictureId, final String fromSource, final int position) {
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return recordColorStart(pictureId, fromSource, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).subscribe(observer);
    }

    public void trackColorDone(final String pictureId, final String fromSource, final int position) {
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return recordColorDone(pictureId, fromSource, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).subscribe(observer);
    }

    /**
     * Adds up the first buckets entries, skipping non-positive ones, and compares the total with
     * amount. Returns false for a null or empty array, or when buckets is larger than the array.
     */
    public final boolean meetsThreshold(int amount, int buckets, int[] counts) {
        boolean result = false;
        if (counts == null || counts.length == 0) {
            return false;
        }
        if (buckets <= counts.length) {
            int total = 0;
            for (int i = 0; i < buckets; i++) {
                if (counts[i] > 0) {
                    total += counts[i];
                }
            }
            result = total >= amount;
        }
        return result;
    }

    public boolean isFlagSet(String key) {
        // A missing key reads as false, so a milestone counts as unset until markFlag writes it.
        return prefs.getBoolean(key, false);
    }

    /**
     * trackColorStart passes pictureId, fromSource and position into these parameters, in that order.
     */
    public Boolean recordColorStart(String pictureId, String fromSource, int position) {
        // The log is sent on the calling thread, which is an io thread when reached through
        // trackColorStart.
        RemoteLogger.sendLog(new ModelBaseRemoteLog("color_start", pictureId, fromSource, position));
        checkEventName(colorStartKey);
        return true;
    }

    public Boolean recordColorDone(String pictureId, String fromSource, int position) {
        RemoteLogger.sendLog(new ModelBaseRemoteLog("color_done", pictureId, fromSource, position));
        checkEventName(colorDoneKey);
        // Counting happens after the remote log is sent, so a sendLog that throws leaves the
        // buckets unchanged.
        recordColorDoneEvent();
        return true;
    }

    public Boolean onRewardEarned(String reward) {
        Bundle bundle = new Bundle();
        bundle.putString("rewardFrom", reward);
        recordRewardEvent();
        return true;
    }

}
