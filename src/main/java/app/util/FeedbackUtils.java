/*
 * Starts outside activities for feedback and links: a feedback email pre-filled with device
 * details, a blog page in a viewer, and the Play Store listing for a package. Each builds an
 * Intent and launches it through startIntentFromActivity or startIntentSafely. Those helpers skip
 * a null intent but do not catch errors, so each public method wraps the launch in its own try and
 * prints any failure, such as no app able to handle the intent.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.syrovio.paint.coloring.R;

public class FeedbackUtils {
    public static void sendFeedbackEmail(Activity activity) {
        Log.e("COMMAON_UTILS","ENTER");
        try {
            Log.e("COMMAON_UTILS","ENTER try");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND,
                    Uri.parse("support@studio.example"));
            emailIntent.setType("text/email");
            // setType clears the data the address was given as, so it goes with the extras too.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
            Context applicationContext = activity.getApplicationContext();
            // App version, brand, screen size in pixels and density make up the device block of
            // the body.
            String appVersion = DensityUtils.getVersionName(applicationContext);
            String phoneBrand = DensityUtils.getBrand();
            int deviceScreenWidth = DensityUtils.getScreenWidth(activity);
            int deviceScreenHeight = DensityUtils.getScreenHeight(activity);
            // The title string resource is a format string that takes the app version.
            String feedbackSubject = String.format(activity.getResources()
                            .getString(R.string.feedback_email_title), appVersion);
            String device = "\n Brand: " + phoneBrand;
            String screenType = "\n Screen Size: " + deviceScreenWidth + "x"
                    + deviceScreenHeight + "(" + DensityUtils.density + ")";
            String androidVersion = "\n Android Version: "
                    + android.os.Build.VERSION.RELEASE + "("
                    + android.os.Build.VERSION.SDK_INT + ")";
            String feedbackText = "\n Please do not remove this details for bug solving purpose"
                    + "\n--------" + device + screenType + androidVersion + "\n--------";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackText);
            startIntentFromActivity(activity, emailIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openDeveloperBlog(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://studio.example/2022/05/color-by-number-coloring-games.html"));
            startIntentSafely(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openDeveloperBlogFallback(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://studio.example/2022/05/color-by-number-coloring-games.html"));
            startIntentSafely(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openPlayStoreListing(Context context, String packName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packName));
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricting the intent to the store app makes the launch throw when that app is
            // missing, which sends control to the catch below.
            intent.setPackage("com.android.vending");
            startIntentSafely(context, intent);
        } catch (Exception ex) {
            // The fallback opens the same listing URL with no package set, so any app that can
            // view the link, such as a browser, can handle it.
            String url = "https://play.google.com/store/apps/details?id=" + packName;
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(url));
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failure of the fallback too is ignored, so the method never throws.
            try {
                startIntentSafely(context, viewIntent);
            } catch (Exception e2) {
            }
        }
    }

    public static void startIntentFromActivity(Activity activity, Intent intent) {
        if (null != intent) {
            activity.startActivity(intent);
        } else {
            Log.e("COMMAON_UTILS","else");
        }
    }

    public static void startIntentSafely(Context context, Intent intent) {
        if (null != intent) {
            // A plain Context needs FLAG_ACTIVITY_NEW_TASK set on the intent, or startActivity
            // throws.
            context.startActivity(intent);
        }
    }
}
