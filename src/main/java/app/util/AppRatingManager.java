/*
 * Decides whether to ask the user for an app rating, from launch, install and reminder data kept
 * in AppPrefs. incrementLaunchCount is meant to run on each launch: it records the install date on
 * the first launch, bumps the launch counter and stamps the active time. shouldShowRating then
 * applies its gates in order, and any failing gate returns false.
 */
package app.util;

import android.content.Context;

public class AppRatingManager {

    public static AppRatingManager instance;

    public final Context appContext;

    public AppRatingManager(Context context) {
        // Holding the application context keeps this long-lived singleton from retaining an
        // Activity.
        this.appContext = context.getApplicationContext();
        AppPrefs.getRateElapseInstallMinutes(appContext);
        AppPrefs.getRateLaunchTimesConfig(appContext);
        AppPrefs.getRateRemindIntervalMinutes(appContext);
    }

    public static AppRatingManager getInstance(Context context) {
        if (null == instance) {
            synchronized (AppRatingManager.class) {
                if (null == instance) {
                    instance = new AppRatingManager(context);
                }
            }
        }
        return instance;
    }

    public AppRatingManager incrementLaunchCount() {
        // The install date is saved only on the first launch, so later launches keep the original
        // date.
        if (AppPrefs.isFirstLaunch(appContext)) {
            AppPrefs.saveRateInstallDate(appContext);
        }

        int launchTimes = AppPrefs.getRateLaunchTimes(appContext);
        AppPrefs.setRateLaunchTimes(appContext, launchTimes + 1);
        AppPrefs.saveLastActiveTime(appContext);
        return this;
    }

    public boolean shouldShowRating() {
        if (!AppPrefs.isAgreeShowRateDialog(appContext)) {
            return false;
        }

        // Caps the prompt at three showings.
        if (AppPrefs.getRateShowTimes(appContext) >= 3) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long remindInterval = AppPrefs.getRateRemindInterval(appContext);
        // Whole hours since the stored remind time; for example 30 hours gives 30 and passes,
        // while 23.9 hours truncates to 23 and blocks.
        if ((currentTime - remindInterval) / (1000 * 60 * 60) < 24) {
            return false;
        }

        long installDate = AppPrefs.getRateInstallDate(appContext);
        // With no saved install date, the age works out to 0 days and the decision falls through
        // to the colouring count.
        if (installDate == 0) {
            installDate = currentTime;
        }
        long days = (currentTime - installDate) / (1000 * 60 * 60 * 24);
        if (days >= 1) {
            return true;
        }
        // Within the first day, the prompt shows only when the done count is exactly 2.
        return  AppPrefs.getColorDoneNums(appContext) == 2;
    }
}
