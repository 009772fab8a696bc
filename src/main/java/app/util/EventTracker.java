/*
 * Collects colouring and ad session data in memory and reports it through RemoteLogger.sendStats
 * as key-value maps. One colouring session exists at a time. Its update, end, touch and finish
 * calls act only when the resource name matches the current session, so calls for another picture
 * are ignored. Ad sessions are kept per ad type until their revenue is reported, then removed. A
 * single shared instance comes from getInstance.
 */
package app.util;

import java.util.HashMap;

import app.pagelist.RemoteLogger;

public class EventTracker {
    public static EventTracker instance;
    public HashMap<String, AdSession> adSessions = new HashMap<>();
    /**
     * Replaced by each startColorSession; it is not cleared after sending.
     */
    public ColorSession currentColorSession;

    public static EventTracker getInstance(){
        if(instance == null){
            instance = new EventTracker();
        }

        return instance;
    }

    public void updateProgress(int newProgress, String res){
        // The equals call is made on the session's resName, so a null res passed in just fails to
        // match.
        if(currentColorSession == null || !currentColorSession.resName.equals(res)){
            return;
        }

        currentColorSession.progress = newProgress;
    }

    public void startColorSession(String res, String from, int position){
        currentColorSession = new ColorSession(this, res, from, position);
    }

    public void endColorSession(String res){
        if(currentColorSession == null || !currentColorSession.resName.equals(res)){
            return;
        }

        // Stamps the end time that touchColorSession measures from, so end must come before touch.
        currentColorSession.endTimeMs = System.currentTimeMillis();
    }

    public void touchColorSession(String res){
        if(currentColorSession == null || !currentColorSession.resName.equals(res)){
            return;
        }

        long now = System.currentTimeMillis();
        // Adds the time since the last end stamp; for example, an end at 10,000 ms and a touch at
        // 25,000 ms add 15,000 ms.
        currentColorSession.durationMs += now - currentColorSession.endTimeMs;
    }

    public void finishColorSession(String res){
        if(currentColorSession == null || !currentColorSession.resName.equals(res)){
            return;
        }

        sendColorData();
    }

    public void sendColorData(){
        // A session with no accumulated time is not reported.
        if(currentColorSession == null || currentColorSession.durationMs == 0){
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "color_data");
        params.put("res", currentColorSession.resName);
        params.put("from", currentColorSession.fromScreen);
        params.put("position", currentColorSession.position);
        params.put("progress", currentColorSession.progress);
        params.put("duration", currentColorSession.durationMs);

        RemoteLogger.sendStats(params);
    }

    public void startAdSession(String resName, String fromScreen, int position, String adType, String adSource){
        AdSession adSession = new AdSession(this, resName, fromScreen, position, adType, adSource);
        // Keyed by ad type, so a second start of the same type replaces the first session.
        adSessions.put(adType, adSession);
    }

    public void sendAdRevenue(String adName){
        // Looked up by ad type; a name with no open session sends nothing.
        if(!adSessions.containsKey(adName)){
            return;
        }
        AdSession adSession = adSessions.get(adName);
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "revenue");
        params.put("res", adSession.resName);
        params.put("from", adSession.fromScreen);
        params.put("position", adSession.position);
        params.put("ad_type", adSession.adType);
        params.put("ad_src", adSession.adSource);
        params.put("ad_count", 1);
        params.put("cur", "USD");
        params.put("rev", 0);

        RemoteLogger.sendStats(params);

        // Removing the session means each started session is reported at most once.
        adSessions.remove(adName);
    }

    public class AdSession{
        public String adSource;
        public String adType;
        public String resName;
        public String fromScreen;
        public int position;

        public AdSession(EventTracker tracker, String resName, String fromScreen, int position, String adType, String adSource){
            this.resName = resName;
            this.fromScreen = fromScreen;
            this.position = position;
            this.adType = adType;
            this.adSource = adSource;
        }
    }

    public class ColorSession{
        public String resName;
        public String fromScreen;
        public int position;
        public long endTimeMs;
        /**
         * Stored as a float, although updateProgress sets it from an int.
         */
        public float progress;
        public long durationMs;

        public ColorSession(EventTracker tracker, String resName, String fromScreen, int position){
            this.resName = resName;
            this.fromScreen = fromScreen;
            this.position = position;
        }

    }
}
