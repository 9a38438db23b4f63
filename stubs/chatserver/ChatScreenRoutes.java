/*
 * Stand-in for the chat server's routes that only the chat screen uses: the visitor's translation
 * consent, and the operator side's end-chat timer, transcript mail and translation, each pushed to
 * the visitor's connection as an event. Added to a running ChatServer with register(server).
 */
package chatserver;

import chatserver.ChatServer.Reply;
import chatserver.ChatStore.Conversation;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class ChatScreenRoutes {
    /** The consents the visitors sent, as posted */
    public final List<JsonObject> consents = new ArrayList<>();

    private ChatScreenRoutes() {
    }

    public static ChatScreenRoutes register(ChatServer server) {
        ChatScreenRoutes routes = new ChatScreenRoutes();
        ChatStore store = server.store;
        server.route("POST", "/visitor/v2/{screen_name}/translation/consent", r -> {
            synchronized (routes.consents) {
                routes.consents.add(r.json());
            }
            return null;
        });
        // The end-chat timer: seconds from now, or 0 to stop it
        server.route("POST", "/operator/conversations/{id}/timer", r -> {
            Conversation conversation = store.find(r.param("id"));
            if (conversation == null) return Reply.error(404, ChatRoutes.CHAT_NOT_AVAILABLE, "Chat not available");
            store.push(conversation, "endtimer", store.now() + " " + r.json().get("seconds").getAsInt());
            return null;
        });
        server.route("POST", "/operator/conversations/{id}/transcript", r -> {
            Conversation conversation = store.find(r.param("id"));
            if (conversation == null) return Reply.error(404, ChatRoutes.CHAT_NOT_AVAILABLE, "Chat not available");
            store.push(conversation, "transcript", String.valueOf(r.json().get("sent").getAsBoolean()));
            return null;
        });
        server.route("POST", "/operator/conversations/{id}/translation", r -> {
            Conversation conversation = store.find(r.param("id"));
            if (conversation == null) return Reply.error(404, ChatRoutes.CHAT_NOT_AVAILABLE, "Chat not available");
            store.push(conversation, "translation", r.json().get("language").getAsString());
            return null;
        });
        return routes;
    }
}
