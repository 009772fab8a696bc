package app.util;

/**
 * Each getter delegates directly; nothing is cached in this class.
 */
public class ClientProvider {
    public static io.reactivex.Scheduler getDefaultClient() {
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }

    public static io.reactivex.Scheduler getLegacyClient() {
        return io.reactivex.schedulers.Schedulers.io();
    }

    public static io.reactivex.Scheduler getCacheClient() {
        return io.reactivex.schedulers.Schedulers.computation();
    }
}
