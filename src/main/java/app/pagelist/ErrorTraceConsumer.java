/*
 * Prints the stack trace of each Throwable given to its single shared instance;
 * BuiltInPageRepository's load uses it.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class ErrorTraceConsumer implements Consumer {

    public static final ErrorTraceConsumer INSTANCE = new ErrorTraceConsumer();

    private ErrorTraceConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
