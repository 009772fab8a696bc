/*
 * Holds one shared FirebaseAnalytics instance set by init; logEvent sends events without
 * parameters and drops them until init has run.
 */
package app.util;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    public static FirebaseAnalytics analytics;

    public static void logEvent(String name) {
        if (analytics != null)
            analytics.logEvent(name, null);
    }

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }
}
