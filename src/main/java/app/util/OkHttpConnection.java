package app.util;

import com.liulishuo.okdownload.RedirectUtil;
import com.liulishuo.okdownload.core.connection.DownloadConnection;


import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds one request and response pair. execute() must run before getInputStream(), getResponseCode(),
 * getResponseHeaderFields() or getResponseHeaderField() return data.
 */
public class OkHttpConnection implements DownloadConnection, DownloadConnection.Connected {
    public final OkHttpClient client;
    public final Request.Builder requestBuilder;
    public Request request;
    public Response response;

    public OkHttpConnection(OkHttpClient client, Request.Builder requestBuilder) {
        this.client = client;
        this.requestBuilder = requestBuilder;
    }

    public OkHttpConnection(OkHttpClient client, String url) {
        this(client, new Request.Builder().url(url));
    }


    @Override
    public void release() {
        // Closes and clears the response, so getInputStream() and getResponseCode() throw again until
        // execute() runs.
        request = null;
        if (response != null)
            response.close();

        response = null;
    }

    @Override
    public String getRedirectLocation() {
        // Must be called after execute(). Unlike getInputStream() and getResponseCode(), it does not check response for null.
        if (response.priorResponse() != null && response.isSuccessful() && RedirectUtil.isRedirect(response.priorResponse().code()))
            return response.request().url().toString();

        return null;
    }

    @Override
    public Connected execute() throws IOException {
        // Rebuilds the request from the builder on each call. Headers changed after execute() affect
        // only the next execute().
        request = requestBuilder.build();
        response = client.newCall(request).execute();
        return this;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (response == null)
            throw new IOException("Please invoke execute first!");

        final ResponseBody body = response.body();
        if(body == null)
            throw new IOException("no body found on response!");

        return body.byteStream();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // Before execute() runs, the headers come from a freshly built request, reflecting addHeader()
        // and setRequestMethod() calls so far.
        Request r = request == null ? requestBuilder.build() : request;
        return r.headers().toMultimap();
    }

    @Override
    public String getRequestProperty(String key) {
        Request r = request == null ? requestBuilder.build() : request;
        return r.header(key);
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        if(response == null)
            return null;

        return response.headers().toMultimap();
    }

    @Override
    public int getResponseCode() throws IOException {
        if (response == null)
            throw new IOException("Please invoke execute first!");

        return response.code();
    }

    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    // If the response headers don't exist or if the response isn't
    // made, this method should return null.
    @Override
    public String getResponseHeaderField(String name) {
        if (response == null)
            return null;

        return response.header(name);
    }

    @Override
    public boolean setRequestMethod(String name) {
        // Returns true whatever the method is.
        requestBuilder.method(name, null);
        return true;
    }

    public static class ConnectionFactory implements DownloadConnection.Factory {
        @Override
        public DownloadConnection create(String url) {
            // Every connection shares the single client from HttpClients.
            return new OkHttpConnection(HttpClients.getClient(), url);
        }
    }
}
