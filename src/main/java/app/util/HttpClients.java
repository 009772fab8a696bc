package app.util;

import a9.b0_2;
import a9.d0_2;
import a9.f0_2;
import a9.r_2;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClients {
    public static b0_2 client;

    /**
     * The second null check inside the lock stops two threads from both building a client.
     */
    public static b0_2 getClient() {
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
     * Uses the platform default trust store. If any TLS setup step throws, it returns a client
     * with default builder settings.
     */
    public static b0_2 createClient() {
        try {
            // Use the platform's default trust store
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final b0_2.a_2 builder = new b0_2.a_2();
            r_2 dispatcher = new r_2();
            dispatcher.j(20);
            builder.d(dispatcher);
            // The cast assumes the first default trust manager is an X509TrustManager.
            builder.L(sslSocketFactory, (X509TrustManager) trustManagers[0]);

            return builder.b();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new b0_2.a_2().b();
    }

    public static f0_2 fetch(String url) {
        try {
            Thread.currentThread().getName();
            final f0_2 response = HttpClients.getClient()
                    .a(new d0_2.a_2().i(url).b())
                    .c();

            // Any status other than 200 throws. Without a response, the message reports 444.
            if (response == null || !response.Y() || response.o() != 200) {
                throw new IOException("OkHttp Request failed. code=" +
                        (response == null ? 444 : response.o()));
            }

            return response;
        } catch (Throwable e) {
            // Checked exceptions reach callers at runtime without a throws clause. A returned
            // response stays open, and the caller must close it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
