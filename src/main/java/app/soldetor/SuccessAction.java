/*
 * A shared no-op RxJava Action, reached only through INSTANCE because the constructor is private.
 */
package app.soldetor;

import io.reactivex.functions.Action;

/**
 * Completion callback that does nothing.
 */
public final class SuccessAction implements Action {

    public static final SuccessAction INSTANCE = new SuccessAction();

    private SuccessAction() {
    }

    @Override
    public final void run() {
    }
}
