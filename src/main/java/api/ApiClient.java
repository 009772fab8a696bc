/*
 * Posts JSON bodies to the log service and reads each reply as a ModelBaseRemoteLog. getInstance
 * creates one shared ApiClient, and its LogService takes the base address from the log.server
 * system property. sendEvent and sendLog both go through post, which only adds the path. Each call
 * returns a cold Observable, so nothing is sent until it is subscribed, and the request then
 * blocks the subscribing thread; callers must choose a scheduler.
 */
package api;

import com.google.gson.Gson;
import com.syrovio.paint.coloring.model.ModelBaseRemoteLog;

import java.util.HashMap;

import app.util.HttpClients;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the log service: events and logs are posted as JSON, and the answer is read as a log
 * record.
 */
public class ApiClient {
    public static ApiClient instance;

    public final LogService logService = new LogService(System.getProperty("log.server", "https://api.coloring.example") + "/napi/log");

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public LogService getLogService() {
        return logService;
    }

    public static class LogService {
        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        private final String baseUrl;
        private final Gson gson = new Gson();

        public LogService(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public Observable<ModelBaseRemoteLog> sendEvent(HashMap map) {
            return post("/event", map);
        }

        public Observable<ModelBaseRemoteLog> sendLog(ModelBaseRemoteLog log) {
            return post("/log", log);
        }

        private Observable<ModelBaseRemoteLog> post(String path, Object body) {
            return Observable.fromCallable(() -> {
                Request request = new Request.Builder().url(baseUrl + path)
                        .post(RequestBody.create(JSON, gson.toJson(body))).build();
                // try-with-resources closes the response after the body is read. An IOException
                // from execute or from reading the body reaches the subscriber as onError.
                try (Response response = HttpClients.getClient().newCall(request).execute()) {
                    return gson.fromJson(response.body().string(), ModelBaseRemoteLog.class);
                }
            });
        }
    }
}
