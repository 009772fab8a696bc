/*
 * Stateless RxJava error handler that prints the stack trace of the Throwable it receives; other
 * argument types throw ClassCastException.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class DefaultErrorConsumer implements Consumer {

    public static final DefaultErrorConsumer INSTANCE = new DefaultErrorConsumer();

    private DefaultErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
