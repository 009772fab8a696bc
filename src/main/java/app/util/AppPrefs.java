/*
 * Static helpers that read and write one private SharedPreferences file through typed save and get
 * pairs, each get returning its caller's default when the key was never written. Rate-dialog state
 * (launch count, show count, install time, last remind time and the interval, launch and
 * install-age thresholds) sits beside coloring settings, counters and sound, vibration and
 * auto-switch switches. Defaults for hide-complete, hint pattern, hint blink and hint count come
 * from RemoteConfigManager at each read, so they hold only until a value is saved. Every write
 * creates a fresh editor through getEditor.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    /**
     * Stores the current wall-clock time in milliseconds under this key, and getRateRemindInterval
     * reads it back. apply writes to disk asynchronously, unlike the commit used by the other save
     * methods.
     */
    public static void saveRateRemindTime(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // Within one editor removals are applied before puts, so the key ends up holding the new
        // timestamp.
        editor.remove("rate_remind_interval");
        editor.putLong("rate_remind_interval", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Does nothing when context is null; the other save and get methods dereference context
     * through getPrefs and need it non-null.
     */
    public static void saveString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(key, value);
            // commit writes synchronously on the calling thread and returns whether the write
            // succeeded, which is ignored here.
            editor.commit();
        }
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 1440 minutes is 24 hours, used until some other value is saved under this key.
     */
    public static int getRateRemindIntervalMinutes(Context context) {
        return getInt(context, "rate_remind_interval_minutes_config", 1440);
    }

    public static int getRateLaunchTimesConfig(Context context) {
        return getInt(context, "rate_launch_times_config", 3);
    }

    public static int getRateElapseInstallMinutes(Context context) {
        // 60 minutes, one hour after install, when nothing is stored.
        return getInt(context, "rate_elapse_install_minutes_config", 60);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setRateLaunchTimes(Context context, int launchTimes) {
        saveInt(context, "rate_launch_times", launchTimes);
    }

    public static int getRateLaunchTimes(Context context) {
        return getInt(context, "rate_launch_times", 0);
    }

    public static void saveLastActiveTime(Context context) {
        saveLong(context, "last_active_time", System.currentTimeMillis());
    }

    /**
     * Despite the name, returns the timestamp saved by saveRateRemindTime, or 0 if it was never
     * saved.
     */
    public static long getRateRemindInterval(Context context) {
        return getLong(context, "rate_remind_interval", 0);
    }

    public static void setAgreeShowRateDialog(Context context, boolean agree) {
        saveBoolean(context, "agree_show_rate_dialog", agree);
    }

    public static boolean isAgreeShowRateDialog(Context context) {
        return getBoolean(context, "agree_show_rate_dialog", true);
    }

    public static void saveRateInstallDate(Context context) {
        saveLong(context, "rate_install_date", System.currentTimeMillis());
    }

    public static long getRateInstallDate(Context context) {
        return getLong(context, "rate_install_date", 0);
    }

    public static void setColoringHintPattern(Context context, String pattern) {
        saveString(context, "coloring_hint_pattern", pattern);
    }

    public static void setColoringHintBlink(Context context, boolean blink) {
        // Stored as the text "on" or "off" rather than a boolean; getColoringHintBlink parses it
        // back.
        saveString(context, "coloring_hint_blink", blink ? "on" : "off");
    }

    public static boolean isHideCompletePages(Context context) {
        // The default is asked of RemoteConfigManager on every call until the user saves a choice.
        return getBoolean(context, "hide_complete_pages", RemoteConfigManager.getInstance().isDefaultHideComplete());
    }

    public static void setHideCompletePages(Context context, boolean hide) {
        saveBoolean(context, "hide_complete_pages", hide);
    }

    public static String getColoringHintPattern(Context context) {
        String defaultPattern = RemoteConfigManager.getInstance().getDefaultHintPattern();
        // Falls back to "default" when the remote config has no value.
        if (defaultPattern == null) defaultPattern = "default";
        return getString(context, "coloring_hint_pattern", defaultPattern);
    }

    public static Boolean getColoringHintBlink(Context context) {
        String defaultBlink = RemoteConfigManager.getInstance().getDefaultHintBlink();
        if (defaultBlink == null) defaultBlink = "on";
        String blink = getString(context, "coloring_hint_blink", defaultBlink);
        // Any stored text other than exactly "on" yields false, so the boxed result is never null.
        return blink != null && blink.equals("on");
    }

    public static void setRateShowTimes(Context context, int times) {
        saveInt(context, "rate_show_times", times);
    }

    public static int getRateShowTimes(Context context) {
        return getInt(context, "rate_show_times", 0);
    }

    public static void setColorNumberRemindNumber(Context context, int times) {
        saveInt(context, "color_number_remind_number", times);
    }

    public static int getColorNumberRemindNumber(Context context) {
        int defaultHints = RemoteConfigManager.getInstance().getDefaultHintsCount();
        // Before any save the count is the remote default, so a first addColorNumberRemindNumber
        // adds to that figure.
        return getInt(context, "color_number_remind_number", defaultHints);
    }

    public static int getColorDoneNums(Context context) {
        return getInt(context, "color_done_nums", 0);
    }

    public static void setSoundsOpen(Context context, boolean open) {
        saveBoolean(context, "sounds_open", open);
    }

    public static boolean isSoundsOpen(Context context) {
        return getBoolean(context, "sounds_open", true);
    }

    public static void setVibrateOpen(Context context, boolean open) {
        saveBoolean(context, "vibrate_open", open);
    }

    public static boolean isVibrateOpen(Context context) {
        return getBoolean(context, "vibrate_open", true);
    }

    public static void setAutoSwitch(Context context, boolean open) {
        saveBoolean(context, "auto_switch", open);
    }

    public static boolean isAutoSwitch(Context context) {
        return getBoolean(context, "auto_switch", true);
    }

    public static void addColorNumberRemindNumber(Context context, int curNum) {
        // Read, add, write: with 5 stored and curNum 3 the new value is 8; a negative curNum
        // lowers it.
        setColorNumberRemindNumber(context, getColorNumberRemindNumber(context) + curNum);
    }
    
    public static void incrementColorDoneNums(Context context) {
        // With nothing stored the counter starts at 0, so the first call stores 1.
        saveInt(context, "color_done_nums", getColorDoneNums(context) + 1);
    }

    public static boolean isFirstLaunch(Context context) {
        // Uses the same key as getRateLaunchTimes, so this stays true until setRateLaunchTimes
        // stores a non-zero count.
        return getInt(context, "rate_launch_times", 0) == 0;
    }

    public static SharedPreferences getPrefs(Context context) {
        // Renaming this file leaves every stored value behind, so all
        // getters fall back to their defaults.
        return context.getSharedPreferences("com.syrovio.paint.coloringgame" + ".preferences", Context.MODE_PRIVATE);
    }

    /**
     * Edits made on the returned editor are not visible to readers until it is committed or
     * applied.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
}
