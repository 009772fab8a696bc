/*
 * Logs each Throwable it receives as a warning through LogHelper under tag "v1", with a fixed
 * message naming RxJava's UndeliverableException.
 */
package app.pagelist;

import android.util.Log;

import app.util.LogHelper;

import io.reactivex.functions.Consumer;

public final class UndeliverableErrorLogger implements Consumer {

    public static final UndeliverableErrorLogger INSTANCE = new UndeliverableErrorLogger();

    private UndeliverableErrorLogger() {
    }

    @Override
    public final void accept(Object obj) {
        LogHelper.log(Log.WARN, "v1", "rxjava UndeliverableException", (Throwable) obj);
    }
}
