/*
 * Sends analytics events and log records to the remote log service on the I/O scheduler, stamping
 * each with the static uid. Nothing is sent while uid is null, and the no-op callbacks ignore both
 * results.
 */
package app.pagelist;

import api.ApiClient;
import com.syrovio.paint.coloring.model.ModelBaseRemoteLog;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class RemoteLogger {
    public static String uid;

    public static void sendStats(HashMap map) {
        // library_name, project_id and uid are put into the caller's own map, so the map comes
        // back changed.
        if (map != null && uid != null) {
            map.put("library_name", "android");
            map.put("project_id", 2);
            map.put("uid", uid);
            ApiClient.getInstance().getLogService().sendEvent(map)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new EventSuccessCallback(), new EventErrorCallback());
        }
    }

    public static void sendLog(ModelBaseRemoteLog log) {
        // Read once so a uid cleared between the check and the assignment cannot put null on the
        // log.
        String currentUid = uid;
        if (currentUid != null) {
            log.uid = currentUid;
            ApiClient.getInstance().getLogService().sendLog(log)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new LogSuccessCallback(), new LogErrorCallback());
        }
    }

    public static class EventErrorCallback implements Consumer<Throwable> {
        @Override
        public void accept(Throwable e) {}
    }

    public static class EventSuccessCallback implements Consumer<ModelBaseRemoteLog> {
        @Override
        public void accept(ModelBaseRemoteLog log) {}
    }

    public static class LogErrorCallback implements Consumer<Throwable> {
        @Override
        public void accept(Throwable e) {}
    }

    public static class LogSuccessCallback implements Consumer<ModelBaseRemoteLog> {
        @Override
        public void accept(ModelBaseRemoteLog log) {}
    }
}
