/*
 * One shared consumer that treats its argument as a Throwable and writes its stack trace to
 * standard error.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class ExceptionPrinter implements Consumer {

    public static final ExceptionPrinter INSTANCE = new ExceptionPrinter();

    private ExceptionPrinter() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
