/*
 * Single-instance error callback: the argument is cast to Throwable and its trace is printed to
 * standard error.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class ThrowableTraceConsumer implements Consumer {

    public static final ThrowableTraceConsumer INSTANCE = new ThrowableTraceConsumer();

    private ThrowableTraceConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
