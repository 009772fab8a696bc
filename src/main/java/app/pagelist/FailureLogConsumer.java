/*
 * Singleton Consumer that prints the received Throwable's stack trace, with no logging through
 * LogHelper.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class FailureLogConsumer implements Consumer {

    public static final FailureLogConsumer INSTANCE = new FailureLogConsumer();

    private FailureLogConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
