/*
 * Shared error consumer: it casts its argument to Throwable and prints the stack trace, logging
 * nothing else.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class ErrorLogConsumer implements Consumer {

    public static final ErrorLogConsumer INSTANCE = new ErrorLogConsumer();

    private ErrorLogConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
