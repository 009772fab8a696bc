/*
 * Thin wrappers over AppPrefs. Sound and vibration go through its dedicated methods, while music,
 * language, highlight and auto-zoom are stored under literal keys, with defaults applied at read
 * time.
 */
package app.util;

import android.content.Context;

/**
 * Settings kept in the app's preferences; sound and vibration share AppPrefs' keys.
 */
public class PreferenceUtils {
    public static void setSoundEnabled(Context context, boolean enabled) {
        AppPrefs.setSoundsOpen(context, enabled);
    }

    public static boolean isSoundEnabled(Context context) {
        return AppPrefs.isSoundsOpen(context);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        AppPrefs.setVibrateOpen(context, enabled);
    }

    /**
     * Declared to return Boolean, so callers receive a boxed value, unlike the other boolean
     * getters.
     */
    public static Boolean getVibrationEnabled(Context context) {
        return AppPrefs.isVibrateOpen(context);
    }

    public static void setMusicEnabled(Context context, boolean enabled) {
        AppPrefs.saveBoolean(context, "music_open", enabled);
    }

    public static boolean isMusicEnabled(Context context) {
        // Music stays on until the user turns it off, because a missing key reads as true;
        // highlight and auto-zoom follow the same rule.
        return AppPrefs.getBoolean(context, "music_open", true);
    }

    public static void setLanguage(Context context, String language) {
        AppPrefs.saveString(context, "language", language);
    }

    public static String getLanguage(Context context) {
        // With no saved choice this returns the device language, so it follows the system locale
        // until setLanguage stores a value.
        return AppPrefs.getString(context, "language", DensityUtils.getLanguage());
    }

    public static void setHighlightEnabled(Context context, boolean enabled) {
        AppPrefs.saveBoolean(context, "highlight_open", enabled);
    }

    public static boolean isHighlightEnabled(Context context) {
        return AppPrefs.getBoolean(context, "highlight_open", true);
    }

    public static void setAutoZoomEnabled(Context context, boolean enabled) {
        AppPrefs.saveBoolean(context, "auto_zoom_open", enabled);
    }

    public static boolean isAutoZoomEnabled(Context context) {
        return AppPrefs.getBoolean(context, "auto_zoom_open", true);
    }
}
