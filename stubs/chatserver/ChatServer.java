/*
 * Stand-in for the live chat server (REST under visitor/v2/{screen_name}/..., the push channel the
 * WmsConnector stand-in polls, and the operator side). A small HTTP server on this machine built
 * on the JDK's com.sun.net.httpserver: it keeps conversations and messages in memory (ChatStore)
 * and answers from what was posted to it. Routes live in a registry: ChatRoutes adds the chat
 * routes; other areas add theirs in their own files through route(...).
 *
 * Start: ChatServer.start(port) (0 picks a free port), then point the library at it with
 * network.ServerUrls.setBaseUrl(server.getBaseUrl()). From a shell: main(args) with the port as
 * the first argument (default 8765).
 */
package chatserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServer {

    /** Answers one request: the returned value goes out as {"data": value}, a Reply as it is. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        public final String contentType;

        Request(String method, String path, String rawQuery, byte[] body, String contentType) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.contentType = contentType;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            return query.get(name);
        }

        /** The JSON body; of a multipart body, its "message" part. */
        public JsonObject json() {
            byte[] source = part("message") != null ? part("message") : body;
            if (source.length == 0) return new JsonObject();
            JsonObject object = GSON.fromJson(new String(source, StandardCharsets.UTF_8), JsonObject.class);
            return object == null ? new JsonObject() : object;
        }

        /** A part of a multipart/form-data body by its name; null when there is none. */
        public byte[] part(String name) {
            String type = contentType == null ? "" : contentType;
            int at = type.indexOf("boundary=");
            if (!type.startsWith("multipart/") || at < 0) return null;
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + type.substring(at + 9)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher disposition = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split > 0 && disposition.find() && disposition.start() < split && disposition.group(1).equals(name)) {
                    // The content ends with the line break before the next boundary
                    return part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            return null;
        }
    }

    public static final class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        /** The error envelope the library reads: {"error": {"code": code, "message": message}}. */
        public static Reply error(int status, int code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            JsonObject body = new JsonObject();
            body.add("error", error);
            return new Reply(status, body);
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.replaceAll("^/+", "").split("/");
            this.handler = handler;
        }

        boolean matches(Request request) {
            String[] segments = request.path.replaceAll("^/+", "").split("/");
            if (!method.equals(request.method) || segments.length != parts.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    found.put(parts[i].substring(1, parts[i].length() - 1), decode(segments[i]));
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            request.params.putAll(found);
            return true;
        }
    }

    /** Snake-case JSON, as the library's entities are named on the wire. */
    public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public final ChatStore store = new ChatStore();
    /** While true, the visitor's REST routes answer 503 (an outage); push and operator routes work */
    public volatile boolean down;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        ChatRoutes.register(this);
        FileRoutes.register(this);
        KnowledgeBaseRoutes.register(this);
    }

    public static ChatServer start(int port) throws IOException {
        ChatServer server = new ChatServer(port);
        server.http.start();
        return server;
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        store.close();
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            Route route = null;
            for (Route candidate : routes) {
                if (candidate.matches(request)) {
                    route = candidate;
                    break;
                }
            }
            if (down && request.path.startsWith("/visitor/")) {
                reply = Reply.error(503, 503, "Server unavailable");
            } else if (route == null) {
                reply = Reply.error(404, 404, "No route for " + request.method + " " + request.path);
            } else {
                Object result = route.handler.handle(request);
                if (result instanceof Reply) {
                    reply = (Reply) result;
                } else {
                    Map<String, Object> envelope = new HashMap<>();
                    envelope.put("data", result);
                    reply = new Reply(200, envelope);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(500, 500, String.valueOf(e));
        }
        // A file goes out as its bytes, anything else as JSON
        boolean file = reply.body instanceof byte[];
        byte[] bytes = file ? (byte[]) reply.body : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Chat server stand-in at " + server.getBaseUrl());
    }
}
