/*
 * A static pass-through to View.postOnAnimation that adds nothing to the platform call.
 */
package gesture;

import android.view.View;

public class ViewPostCompat {
    /**
     * Runs the runnable on the next animation frame.
     */
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
