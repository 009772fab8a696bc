/*
 * Wraps one private SharedPreferences file named "demo" that holds ad unit IDs, flags and a show
 * counter under the public key constants below. The constructor opens the file and one editor that
 * every write reuses and commits with apply. Reads fall back to fixed defaults when a key was
 * never stored. The ad managers in this package build an instance from their context and read unit
 * IDs and the consent flag from it.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class AdSettings {
    public static String PUBLISHER_ID_KEY = "Admob_Publisher_Id";
    public static String APP_ID_KEY = "Admob_App_Id";
    public static String OPEN_AD_ID_KEY = "Admob_Open_Ad_Id";
    public static String BANNER_ID_KEY = "Admob_Banner_Id";
    public static String INTER_ID_KEY = "Admob_Inter_Id";
    public static String NATIVE_ID_KEY = "Admob_Native_Id";
    public static String VIDEO_ID_KEY = "Admob_Video_Id";
    public static String FB_BANNER_ID_KEY = "Fb_Banner_Id";
    public static String FB_INTER_ID_KEY = "Fb_Inter_Id";
    public static String FB_NATIVE_BANNER_ID_KEY = "Fb_NativeBanner_ID";
    public static String FB_NATIVE_ID_KEY = "Fb_Native_Id";
    public static String INTER_AD_CLICK_KEY = "Inter_Ad_Click";
    public static String MORE_APP_KEY = "More_App";
    public static String PRIVACY_URL_KEY = "Privacy_Url";
    public static String AD_TYPE_KEY = "Ad_Type";
    public static String CONSENT_KEY = "Consent";
    public static String ADS_STATUS_KEY = "Ads_Status";
    public static String INTERSTITIAL_AD_COUNT_KEY = "interstitalAdCount";

    String prefsName = "demo";
    /**
     * Both are created once in the constructor and shared by every getter and save method of this
     * instance.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public AdSettings(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public int getInterstitialAdCount() {
        // Returns 1 when no count has been stored yet.
        return prefs.getInt(INTERSTITIAL_AD_COUNT_KEY, 1);
    }

    public boolean isConsentGiven() {
        // With no stored value this reports consent as given, so the managers send personalized
        // requests.
        return prefs.getBoolean(CONSENT_KEY, true);
    }

    /**
     * Built fresh on each call; the managers attach it to the request as AdMob network extras when
     * consent is not given.
     */
    public Bundle getNpaBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    public String getStoredString(String key) {
        // Any key never saved yields "123", which the managers then pass as the ad unit ID to
        // their load calls.
        return prefs.getString(key, "123");
    }

    public int getStoredInt(String key) {
        return prefs.getInt(key, 123);
    }

    public void saveAdIds(String publisherId, String appId, String openAdId, String bannerId, String interId, String nativeId, String videoId,
                          String FacebookBannerId, String FacebookInterId, String FacebookNativeBannerId, String FacebookNativeId,
                          String privacyURL, int interAdClick, String ad_type, String moreApp) {
        editor.putString(PUBLISHER_ID_KEY, publisherId);
        editor.putString(APP_ID_KEY, appId);
        editor.putString(OPEN_AD_ID_KEY, openAdId);
        editor.putString(BANNER_ID_KEY, bannerId);
        editor.putString(INTER_ID_KEY, interId);
        editor.putString(NATIVE_ID_KEY, nativeId);
        editor.putString(VIDEO_ID_KEY, videoId);
        editor.putString(FB_BANNER_ID_KEY, FacebookBannerId);
        editor.putString(FB_INTER_ID_KEY, FacebookInterId);
        editor.putString(FB_NATIVE_BANNER_ID_KEY, FacebookNativeBannerId);
        editor.putString(FB_NATIVE_ID_KEY, FacebookNativeId);
        editor.putString(PRIVACY_URL_KEY, privacyURL);
        editor.putInt(INTER_AD_CLICK_KEY, interAdClick);
        editor.putString(MORE_APP_KEY, moreApp);
        editor.putString(AD_TYPE_KEY, ad_type);
        // All fifteen values are queued on the shared editor and written together by this single
        // apply.
        editor.apply();
    }

    public void setAdsStatus(boolean adStatus) {
        editor.putBoolean(ADS_STATUS_KEY, adStatus);
        editor.apply();
    }

    public boolean getAdsStatus() {
        return prefs.getBoolean(ADS_STATUS_KEY, false);
    }

    /**
     * initialCount is only the fallback when nothing is stored: with no key and initialCount 2 the
     * stored value becomes 3, while a stored 5 becomes 6 whatever initialCount is.
     */
    public void incrementInterstitialAdCount(int initialCount) {
        int count = prefs.getInt(INTERSTITIAL_AD_COUNT_KEY, initialCount);
        count += 1;
        editor.putInt(INTERSTITIAL_AD_COUNT_KEY, count);
        editor.apply();

    }
}
