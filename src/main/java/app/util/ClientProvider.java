/*
 * Hands out RxJava schedulers: the Android main thread for UI work, the io pool for blocking calls
 * and the computation pool for CPU-bound work.
 */
package app.util;

public class ClientProvider {
    public static io.reactivex.Scheduler getMainScheduler() {
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }

    public static io.reactivex.Scheduler getIoScheduler() {
        return io.reactivex.schedulers.Schedulers.io();
    }

    public static io.reactivex.Scheduler getComputationScheduler() {
        return io.reactivex.schedulers.Schedulers.computation();
    }
}
