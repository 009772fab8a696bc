/*
 * Static helpers that read device facts from Android services on each call. Only density is kept
 * between calls: it is set once from the system metrics and refreshed whenever the screen size is
 * read through an Activity.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Device facts: app version, brand, language, network, screen size and density.
 */
public class DensityUtils {
    /**
     * Read from the system resources when the class loads; getMetrics overwrites it with the
     * activity display's density.
     */
    public static float density = Resources.getSystem().getDisplayMetrics().density;

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty string rather than an exception.
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static int getScreenWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Every width or height query also refreshes the shared density field.
        density = metrics.density;
        return metrics;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A full-screen window, as the splash shows.
     */
    public static void setupWindow(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Free space in GB where the app keeps its pages.
     */
    public static float getFreeSpace(Context context) {
        StatFs stat = new StatFs(context.getExternalFilesDir(null).getPath());
        // Divides the byte count by 1024 cubed, so 2147483648 free bytes gives 2.0.
        return stat.getAvailableBytes() / (1024f * 1024f * 1024f);
    }

    /**
     * Tablets: a large or extra large screen.
     */
    public static boolean isLargeScreen(Activity activity) {
        // Masking keeps only the size bits; the size constants rise from small to extra large, so
        // >= LARGE accepts both large and extra large.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
