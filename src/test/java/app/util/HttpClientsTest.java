/*
 * Runs fetch against a local JDK HTTP server. The path /list answers 200 with "[1,2]", and every
 * other path answers 404 with "missing". The tests check that fetch returns the body of a 200 and
 * otherwise throws an IOException whose message names the status.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; base is
        // then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/list");
            byte[] body = (found ? "[1,2]" : "missing").getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response has a fixed length.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops without waiting for open exchanges, so the next test can bind a new server.
        server.stop(0);
    }

    @Test
    public void fetchReturnsTheBodyOfA200() throws IOException {
        assertEquals("[1,2]", HttpClients.fetch(base + "/list").body().string());
    }

    @Test
    public void fetchThrowsOnAnyOtherStatus() {
        try {
            HttpClients.fetch(base + "/nothing");
            fail("a 404 must throw");
        } catch (Exception e) {
            // Any exception is caught, so an exception of the wrong type fails this assertion
            // instead of escaping the test.
            assertTrue(e instanceof IOException);
            assertTrue(e.getMessage().contains("404"));
        }
    }
}
