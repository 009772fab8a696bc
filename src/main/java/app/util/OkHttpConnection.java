package app.util;

import a9.b0_2;
import a9.d0_2;
import a9.f0_2;
import a9.g0_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Holds one request and response pair. c() must run before d(), g(), f() or i() return data.
 */
public class OkHttpConnection implements l6.a_2, l6.a_2.a_3 {
    public final b0_2 client;
    public final d0_2.a_2 requestBuilder;
    public d0_2 request;
    public f0_2 response;

    public OkHttpConnection(b0_2 client, d0_2.a_2 requestBuilder) {
        this.client = client;
        this.requestBuilder = requestBuilder;
    }

    public OkHttpConnection(b0_2 client, String url) {
        this(client, new d0_2.a_2().i(url));
    }


    @Override
    public void a() {
        // Closes and clears the response, so d() and g() throw again until c() runs.
        request = null;
        if (response != null)
            response.close();

        response = null;
    }

    @Override
    public String b() {
        // Must be called after c(). Unlike d() and g(), it does not check response for null.
        if (response.p0() != null && response.Y() && h6.f_2.b(response.p0().o()))
            return response.s0().j().toString();

        return null;
    }

    @Override
    public a_3 c() {
        // Rebuilds the request from the builder on each call. Headers changed after c() affect
        // only the next c().
        request = requestBuilder.b();
        response = client.a(request).c();
        return this;
    }

    @Override
    public InputStream d() throws IOException {
        if (response == null)
            throw new IOException("Please invoke execute first!");

        final g0_2 body = response.c();
        if(body == null)
            throw new IOException("no body found on response!");

        return body.c();
    }

    @Override
    public Map<String, List<String>> e() {
        // Before c() runs, the headers come from a freshly built request, reflecting h() and j()
        // calls so far.
        d0_2 r = request == null ? requestBuilder.b() : request;
        return r.e().k();
    }

    @Override
    public Map<String, List<String>> f() {
        if(response == null)
            return null;

        return response.T().k();
    }

    @Override
    public int g() throws IOException {
        if (response == null)
            throw new IOException("Please invoke execute first!");

        return response.o();
    }

    @Override
    public void h(String name, String value) {
        requestBuilder.a(name, value);
    }

    // If the response headers don't exist or if the response isn't
    // made, this method should return null.
    @Override
    public String i(String name) {
        if (response == null)
            return null;

        return response.H(name);
    }

    @Override
    public boolean j(String name) {
        // Returns true whether or not the header was present.
        requestBuilder.e(name, null);
        return true;
    }

    public static class ConnectionFactory implements l6.a_2.b_2 {
        @Override
        public l6.a_2 a(String url) {
            // Every connection shares the single client from HttpClients.
            return new OkHttpConnection(HttpClients.getClient(), url);
        }
    }
}
