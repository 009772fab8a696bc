package app.soldetor;

import io.reactivex.functions.Consumer;

/**
 * Error callback that only prints the stack trace of its Throwable argument.
 */
public final class ErrorAction implements Consumer {

    public static final ErrorAction INSTANCE = new ErrorAction();

    private ErrorAction() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
