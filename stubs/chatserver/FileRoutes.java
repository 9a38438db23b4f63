/*
 * Stand-in for the chat server's file side. A run posts a file (an operator's attachment or voice
 * note) to POST /operator/files?file_name=..., which keeps its bytes in the store's files under a
 * new url and answers with that url, to put in a message's attachment; the visitor's download
 * endpoint GET visitor/v2/{screen_name}/conversations/{visitor_id}/download?url=...&file_size=...
 * &file_name=... serves the stored file of that url.
 */
package chatserver;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

final class FileRoutes {

    private FileRoutes() {
    }

    static void register(ChatServer server) {
        AtomicInteger count = new AtomicInteger();
        server.route("POST", "/operator/files", r -> {
            String name = r.query("file_name") != null ? r.query("file_name") : "file";
            String url = server.getBaseUrl() + "/files/" + count.incrementAndGet() + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
            synchronized (server.store) {
                server.store.files.put(url, r.body);
            }
            JsonObject file = new JsonObject();
            file.addProperty("url", url);
            file.addProperty("file_name", name);
            file.addProperty("file_size", r.body.length);
            return file;
        });
        server.route("GET", "/visitor/v2/{screen_name}/conversations/{visitor_id}/download", r -> {
            byte[] bytes;
            synchronized (server.store) {
                bytes = server.store.files.get(r.query("url"));
            }
            return bytes != null ? new ChatServer.Reply(200, bytes) : ChatServer.Reply.error(404, 404, "No such file");
        });
    }
}
