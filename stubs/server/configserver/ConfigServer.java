/*
 * Stand-in for the app config server, for tests and local runs only. It serves on this machine only
 * (127.0.0.1): GET /apps/getdata/<id> answers the content of the file it was given, read again on
 * every request (404 while the file is missing). The app reads its host from the system property
 * config.server.
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ConfigServer {
    private final HttpServer server;

    private ConfigServer(File configFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apps/getdata/", exchange -> {
            byte[] body = configFile.isFile() ? Files.readAllBytes(configFile.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static ConfigServer start(File configFile) throws IOException {
        return new ConfigServer(configFile, 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }
}
