/*
 * Builds and shares one OkHttp client for the app and runs blocking GET requests with it.
 * getClient creates the client lazily on first use; createClient sets up TLS from the platform's
 * default trust store and a dispatcher allowing 20 requests per host, falling back to a default
 * client if that setup throws. fetch returns only responses with status 200 and otherwise rethrows
 * the failure unchecked.
 */
package app.util;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClients {
    /**
     * volatile lets the double-checked locking in getClient publish a fully built client, so
     * racing threads still create only one.
     */
    public static volatile OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClients.class) {
                if (client == null) {
                    client = createClient();
                }
            }
        }

        return client;
    }

    /**
     * Each call builds a new client; only getClient caches one. The first trust manager is cast to
     * X509TrustManager, which OkHttp needs for certificate checks.
     */
    public static OkHttpClient createClient() {
        try {
            // Use the platform's default trust store
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            Dispatcher dispatcher = new Dispatcher();
            // This limit applies to asynchronous calls queued through the dispatcher; fetch's
            // execute() call is synchronous.
            dispatcher.setMaxRequestsPerHost(20);
            builder.dispatcher(dispatcher);
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new OkHttpClient.Builder().build();
    }

    /**
     * Runs synchronously on the calling thread, so Android forbids calling it on the main thread.
     * The caller owns the returned response and must close it to free the connection.
     */
    public static Response fetch(String url) {
        try {
            Thread.currentThread().getName();
            final Response response = HttpClients.getClient()
                    .newCall(new Request.Builder().url(url).build())
                    .execute();

            // Any status other than 200 closes the response and throws. Without a response, the
            // message reports 444.
            if (response == null || !response.isSuccessful() || response.code() != 200) {
                if (response != null)
                    response.close();
                throw new IOException("OkHttp Request failed. code=" +
                        (response == null ? 444 : response.code()));
            }

            return response;
        } catch (Throwable e) {
            // IOException and any other failure propagate unchanged although fetch declares none,
            // so callers must catch Exception or Throwable to handle them.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
