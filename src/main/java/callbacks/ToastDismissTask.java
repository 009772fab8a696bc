/*
 * A Runnable that, when run, calls finishColoring(false) on the colouring fragment it was built
 * with.
 */
package callbacks;

import com.syrovio.paint.coloring.Fragment.ColoringFragment;

/**
 * Runs after a load error's toast: the page that could not be opened is closed.
 */
public class ToastDismissTask implements Runnable {
    /**
     * Held until the task runs.
     */
    private final ColoringFragment fragment;

    public ToastDismissTask(ColoringFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.finishColoring(false);
    }
}
