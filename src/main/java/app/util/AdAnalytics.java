/*
 * Builds ad and page analytics events as Bundles, and keeps the last ad click of each ad type in
 * memory so a result can be attached to it afterwards. A click goes through logAdClick, which
 * stores an AdStats and builds a click event with no result. setAdResult later fills in that
 * entry's result. One shared instance is reached through getInstance.
 */
package app.util;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

public class AdAnalytics {
    public static AdAnalytics instance;

    /**
     * Keyed by ad type, so a new click of the same type replaces the earlier entry.
     */
    public HashMap<String, AdStats> adStats = new HashMap<>();

    public static void logEvent(String name, Bundle bundle){
    }

    public static AdAnalytics getInstance(){
        // Lazy creation with no locking; the first caller creates the shared instance.
        if(null == instance){
            instance =new AdAnalytics();
        }

        return instance;
    }

    public void preparePageEvent(String packName){
        Bundle bundle = new Bundle();
        bundle.putString("page_id", packName);
    }

    public void logPageSave(String packName){
        Bundle bundle = new Bundle();
        bundle.putString("page_id", packName);
        logEvent("save", bundle);
    }

    public void logAdEvent(String name, String type, String openFrom, String source,
                            String openTo){
        Bundle bundle = new Bundle();
        bundle.putString("ad_type", type);
        bundle.putString("ad_position_type", openFrom);
        bundle.putString("ad_position", source);


        // TextUtils.isEmpty treats both null and "" as empty, so the click path, which passes
        // null, adds no result key.
        if(!TextUtils.isEmpty(openTo)){
            bundle.putString("result", openTo);
        }

        bundle.toString();
    }

    public void logAdClick(String type, String openFrom, String source){
        AdStats stats = new AdStats(this,type,openFrom, source);
        // Stored before the event is built, so a later setAdResult for this type finds the entry.
        adStats.put(type, stats);

        stats.toString();
        logAdEvent("gt_ad_button_click", type, openFrom, source, null);
    }

    public void setAdResult(String type, String openTo){
        // A result for a type that was never clicked is dropped rather than creating a new entry.
        if(adStats.containsKey(type)){
            AdStats stats = adStats.get(type);
            stats.result = openTo;
        }
    }

    public class AdStats{
        public String adType;
        public String adPositionType;
        public String adPosition;
        public String result = "";

        public AdStats(AdAnalytics analytics, String type, String openFrom, String source){
            adType = type;
            adPositionType = openFrom;
            adPosition = source;
        }

        @Override
        public String toString() {
            return "AdStats{" +
                    "adType='" + adType + '\'' +
                    ", adPositionType='" + adPositionType + '\'' +
                    ", adPosition='" + adPosition + '\'' +
                    '}';
        }
    }

}
