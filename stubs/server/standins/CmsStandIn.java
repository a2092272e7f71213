// Stand-in for the signage CMS (not the real server): an HTTP server on 127.0.0.1 that answers the app's
// API paths from files in a folder and records every POST it gets. Run a second one on port 3000 and it
// is also the OTT token server (http://ott-token.example:3000, which stubs/hosts maps to 127.0.0.1).
//
//   GET  /api/v3/screens/device/<id>                 device.json
//   POST /api/v3/screens/assets/<id>                 assets.json; 401 unless "Authorization: Bearer <current token>"
//   GET  /api/v3/screens/token/<id>                  {"token": <current token>} (at start: the token in token.json)
//   GET  /api/v3/app-profile/getProfileByMac/<id>    profile.json
//   POST /api/v3/reports/, /api/v3/screens/sessions/, /api/v3/screens/screenshot_upload/    200
//   GET  /?pid=..&uuid=..                            ott-token.json (the OTT token request)
//   GET  any other path                              media/<last path segment>, 404 if there is no such file
//
// Served JSON has the text {cms} replaced by this server's base URL (http://127.0.0.1:<port>), so the
// sample content can point at the media here. Repeated slashes in a path count as one.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CmsStandIn {

    /** One POST as it arrived. */
    public static final class Post {
        public final String path;
        public final String authorization;
        public final String contentType;
        /** the body as text when it is not multipart (JSON, form data), else null */
        public final String body;
        /** multipart text fields, name -> value */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** multipart file parts as "field=file name (n bytes)" */
        public final List<String> files = new ArrayList<>();
        public final int status;

        Post(String path, String authorization, String contentType, byte[] body, int status) {
            this.path = path;
            this.authorization = authorization;
            this.contentType = contentType;
            this.status = status;
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
            if (String.valueOf(contentType).startsWith("multipart/") && boundary.find()) {
                this.body = null;
                readParts(body, boundary.group(1));
            } else {
                this.body = new String(body, StandardCharsets.UTF_8);
            }
        }

        private void readParts(byte[] body, String boundary) {
            // ISO-8859-1 maps bytes 1:1 to chars, so lengths in the text are lengths in bytes
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                if (file.find()) {
                    files.add(name.group(1) + "=" + file.group(1) + " (" + content.length() + " bytes)");
                } else {
                    fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        @Override
        public String toString() {
            return "POST " + path + " -> " + status + (authorization == null ? "" : " [Authorization: " + authorization + "]")
                    + (body != null ? " " + contentType + " " + body : " fields=" + fields + " files=" + files);
        }
    }

    private interface Handler {
        void answer(HttpExchange exchange, byte[] body) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final Path dir;
    private final HttpServer server;
    private final List<Route> routes;
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String token;

    /** Starts the server on 127.0.0.1:port (0 = any free port), answering from the files in dir. */
    public CmsStandIn(Path dir, int port) throws IOException {
        this.dir = dir;
        Path tokenFile = dir.resolve("token.json");
        this.token = Files.exists(tokenFile)
                ? JsonParser.parseString(Files.readString(tokenFile)).getAsJsonObject().get("token").getAsString() : "";
        routes = List.of(
                new Route("GET", "/api/v3/screens/device/[^/]+", (ex, body) -> file(ex, "device.json")),
                new Route("POST", "/api/v3/screens/assets/[^/]+", this::assets),
                new Route("GET", "/api/v3/screens/token/[^/]+", (ex, body) -> tokenReply(ex)),
                new Route("GET", "/api/v3/app-profile/getProfileByMac/[^/]+", (ex, body) -> file(ex, "profile.json")),
                new Route("POST", "/api/v3/reports/?", (ex, body) -> ok(ex)),
                new Route("POST", "/api/v3/screens/sessions/?", (ex, body) -> ok(ex)),
                new Route("POST", "/api/v3/screens/screenshot_upload/?", (ex, body) -> ok(ex)),
                new Route("GET", "/", this::ottToken),
                new Route("GET", ".*/([^/]+)", (ex, body) -> media(ex)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cms-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:<port>, what the app's apiUrl setting is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The token the assets path accepts from now on (and the token path hands out). */
    public void setToken(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    /** Every POST so far, in order. */
    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    /** Every request so far as "METHOD path?query -> status", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Route route = null;
            for (Route r : routes) {
                if (r.method.equals(method) && r.path.matcher(path).matches()) {
                    route = r;
                    break;
                }
            }
            if (route == null) {
                reply(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
            } else {
                route.handler.answer(exchange, body);
            }
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query == null ? "" : "?" + query) + " -> " + exchange.getResponseCode());
            if (method.equals("POST")) {
                posts.add(new Post(path, exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body, exchange.getResponseCode()));
            }
        }
    }

    private void assets(HttpExchange exchange, byte[] body) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "application/json", "{\"message\":\"invalid token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        file(exchange, "assets.json");
    }

    private void tokenReply(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void ottToken(HttpExchange exchange, byte[] body) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (!query.matches("(.*&)?pid=[^&]+(&.*)?") || !query.matches("(.*&)?uuid=[^&]+(&.*)?")) {
            reply(exchange, 400, "application/json", "{\"message\":\"pid and uuid are required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        file(exchange, "ott-token.json");
    }

    private void ok(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path media = dir.resolve("media").resolve(name);
        if (!Files.isRegularFile(media)) {
            reply(exchange, 404, "text/plain", ("no media file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        if (name.endsWith(".m3u8")) type = "application/vnd.apple.mpegurl";
        else if (name.endsWith(".mpd")) type = "application/dash+xml";
        else if (name.endsWith(".mp4")) type = "video/mp4";
        else if (name.endsWith(".aac")) type = "audio/aac";
        else if (name.endsWith(".pdf")) type = "application/pdf";
        byte[] bytes = Files.readAllBytes(media);
        if (type != null && (type.startsWith("text/") || type.contains("mpegurl") || type.contains("xml"))) {
            bytes = withBaseUrl(bytes);
        }
        reply(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", ("no " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/json", withBaseUrl(Files.readAllBytes(file)));
    }

    private byte[] withBaseUrl(byte[] text) {
        return new String(text, StandardCharsets.UTF_8).replace("{cms}", baseUrl()).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
