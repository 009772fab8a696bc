/*
 * Reusable consumer that prints the stack trace of the Throwable it is given and keeps no state.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class ThrowablePrinter implements Consumer {

    public static final ThrowablePrinter INSTANCE = new ThrowablePrinter();

    private ThrowablePrinter() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
