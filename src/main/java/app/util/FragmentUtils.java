/*
 * Pops the fragment back stack only when that cannot throw, and reports whether anything was
 * popped.
 */
package app.util;

import android.os.Build;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {
    public static boolean popBackStackSafely(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }

        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Popping after onSaveInstanceState throws IllegalStateException, so the saved state
            // is checked first.
            boolean hasSaved = fm.isStateSaved();

            // no pop once the state is saved
            if (hasSaved && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                return false;
            } else if (hasSaved) {
                return false;
            } else {
                // Returns true only if an entry was actually popped.
                return fm.popBackStackImmediate();
            }
        } catch (Exception e) {
            // Any exception is logged at warning level, and the method then returns false.
            LogHelper.log(Log.WARN, "ActivityUtils", "safe pop back stack failed", e);
        }

        return false;
    }
}
