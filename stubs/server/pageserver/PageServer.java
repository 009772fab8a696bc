/*
 * Stand-in for the app's page-list and category servers, for tests and local runs only.
 * It serves on this machine only (127.0.0.1) from a data folder:
 *   categories.json                       JSON array of {"title":..,"tag":..}, served as is
 *   <id>/page.png, <id>/map.png, <id>/color_number_conf.json
 *   <id>/item.json                        {"tags":[..],"lock":bool,"releaseDate":"yyyy-MM-dd"?,"width":int,"height":int}
 *   <id>/page.zip                         optional: served as the page's zip instead of one made from the files
 * The folder is read again on every request; nothing is cached.
 */
package pageserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PageServer {
    private static final String CATEGORIES = "/napi/number/v5/list/category";
    private static final String TAG_LIST = "/napi/number/v5_2/list/tag/";
    private static final String DAILY_LIST = "/napi/number/v5_2/list/daily";
    private static final String PAGES = "/pages/";
    private static final String[] ZIP_FILES = {"page.png", "map.png", "color_number_conf.json"};

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> servedPaths = new CopyOnWriteArrayList<>();
    private volatile boolean failing;

    private PageServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "page-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PageServer start(File dataDir) throws IOException {
        return new PageServer(dataDir, 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** While set, every request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Number of requests received (whatever their answer) whose path starts with the prefix. */
    public int requestCount(String pathPrefix) {
        int n = 0;
        for (String path : servedPaths) {
            if (path.startsWith(pathPrefix)) n++;
        }
        return n;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        servedPaths.add(path);
        try {
            File page = path.startsWith(PAGES) ? pageDir(path.substring(PAGES.length())) : null;
            if (failing) {
                send(ex, 500, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(CATEGORIES)) {
                send(ex, 200, "application/json", Files.readAllBytes(new File(dataDir, "categories.json").toPath()));
            } else if (path.startsWith(TAG_LIST) && path.length() > TAG_LIST.length()) {
                List<JsonObject> pages = pages(path.substring(TAG_LIST.length()));
                pages.sort(Comparator.comparing(p -> p.get("id").getAsString()));
                sendList(ex, pages);
            } else if (path.equals(DAILY_LIST)) {
                List<JsonObject> pages = pages("daily");
                pages.sort(Comparator.comparingLong((JsonObject p) -> p.get("releaseDate").getAsLong()).reversed());
                sendList(ex, pages);
            } else if (page != null && path.endsWith(".zip")) {
                send(ex, 200, "application/zip", zip(page));
            } else if (page != null && path.endsWith(".png")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(page, "page.png").toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The folder of "<id>.zip" or "<id>.png", or null when there is no such page. */
    private File pageDir(String name) {
        if (!name.matches("[A-Za-z0-9_-]+\\.(zip|png)")) return null;
        File dir = new File(dataDir, name.substring(0, name.length() - 4));
        return new File(dir, "item.json").isFile() ? dir : null;
    }

    /** Every page folder whose item.json lists the tag, as page JSON objects. */
    private List<JsonObject> pages(String tag) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        File[] dirs = dataDir.listFiles(File::isDirectory);
        if (dirs == null) return result;
        for (File dir : dirs) {
            File itemFile = new File(dir, "item.json");
            if (!itemFile.isFile()) continue;
            String text = new String(Files.readAllBytes(itemFile.toPath()), StandardCharsets.UTF_8);
            JsonObject item = JsonParser.parseString(text).getAsJsonObject();
            JsonArray tags = item.has("tags") ? item.getAsJsonArray("tags") : new JsonArray();
            boolean tagged = false;
            for (JsonElement t : tags) tagged |= t.getAsString().equals(tag);
            if (tagged) result.add(pageJson(dir.getName(), item, tags));
        }
        return result;
    }

    private JsonObject pageJson(String id, JsonObject item, JsonArray tags) {
        JsonObject page = new JsonObject();
        page.addProperty("id", id);
        page.add("tags", tags);
        page.addProperty("zip", baseUrl() + PAGES + id + ".zip");
        page.addProperty("thumb", baseUrl() + PAGES + id + ".png");
        page.addProperty("lock", item.has("lock") && item.get("lock").getAsBoolean());
        long releaseDate = 0;
        if (item.has("releaseDate")) {
            releaseDate = LocalDate.parse(item.get("releaseDate").getAsString())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        page.addProperty("releaseDate", releaseDate);
        page.addProperty("width", item.has("width") ? item.get("width").getAsInt() : 0);
        page.addProperty("height", item.has("height") ? item.get("height").getAsInt() : 0);
        return page;
    }

    private static byte[] zip(File dir) throws IOException {
        File given = new File(dir, "page.zip");
        if (given.isFile()) return Files.readAllBytes(given.toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : ZIP_FILES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(dir, name).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void sendList(HttpExchange ex, List<JsonObject> pages) throws IOException {
        JsonArray data = new JsonArray();
        pages.forEach(data::add);
        JsonObject body = new JsonObject();
        body.add("data", data);
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null && range.matches("bytes=\\d+-\\d*") && body.length > 0) {
            // a byte range, as the page downloader asks for: 206 with the part and the whole length
            String[] ends = range.substring(6).split("-", -1);
            int from = Math.min(Integer.parseInt(ends[0]), body.length - 1);
            int to = ends[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(ends[1]), body.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            status = 206;
            body = java.util.Arrays.copyOfRange(body, from, to + 1);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** args[0] = data folder, optional args[1] = port (default: any free port). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        PageServer server = new PageServer(new File(args[0]), port);
        System.out.println(server.baseUrl());
        // runs until the process is killed (the server's dispatcher thread keeps the JVM alive)
    }
}
