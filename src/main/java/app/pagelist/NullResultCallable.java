/*
 * Stateless Callable whose shared instance returns null on every call and has no side effects.
 */
package app.pagelist;

import java.util.concurrent.Callable;

public final class NullResultCallable implements Callable {

    public static final NullResultCallable INSTANCE = new NullResultCallable();

    private NullResultCallable() {
    }

    @Override
    public final Object call() {
        return null;
    }
}
