/*
 * Shows toasts and silently skips them when there is no context or nothing to show.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, CharSequence text, int duration) {
        // Null or empty text shows nothing.
        if (context != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, duration).show();
        }
    }

    public static void showShortToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showShortToastRes(Context context, int strResId) {
        // The null check must come before getResources, which would fail on a null context.
        if (context != null) {
            showShortToast(context, context.getResources().getText(strResId));
        }
    }
}
