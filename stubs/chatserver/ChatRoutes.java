/*
 * Stand-in for the chat server's endpoints: the visitor REST routes the library calls, the push
 * channel polled by the WmsConnector stand-in, and the operator side a run uses to answer
 * (operator messages of any type with meta JSON, typing, end of chat, settings, forms). Every
 * answer is built from what was posted before.
 */
package chatserver;

import chatserver.ChatServer.Reply;
import chatserver.ChatServer.Request;
import chatserver.ChatStore.Conversation;
import chatserver.ChatStore.Message;
import chatserver.ChatStore.Person;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers handlers on a ChatServer that all share its one ChatStore. The visitor routes open,
 * trigger, leave, join and delete conversations, and post, reply to, edit, delete, mark read and
 * list their messages. The operator routes replace the settings and form configuration, and post
 * messages, typing and chat ends. Most handlers hold the store's lock while they change it, and
 * each change a connection should see goes out through store.push, which the events route hands
 * back to long-polling clients. Failures come back as Reply.error with the codes above, and page
 * decides which stored messages a listing returns.
 */
final class ChatRoutes {
    /** Error codes, as the library's errors.ErrorCode knows them */
    static final int CHAT_NOT_AVAILABLE = 1404, BOT_UNAVAILABLE = 1405;
    private static final String VISITOR = "/visitor/v2/{screen_name}";
    private static final String MESSAGES = VISITOR + "/conversations/{conversation_id}/messages";

    private ChatRoutes() {
    }

    static void register(ChatServer server) {
        ChatStore store = server.store;

        // Push channel: a visitor connection gets an id, then long-polls its events.
        server.route("POST", "/wms/connect", r -> {
            JsonObject body = r.json();
            JsonObject data = new JsonObject();
            String wmsId = string(body, "wms_id");
            data.addProperty("wms_id", wmsId != null ? wmsId : store.nextId());
            data.addProperty("session_id", store.nextId());
            return data;
        });
        server.route("GET", "/wms/events", r -> store.poll(r.query("wms_id"),
                Long.parseLong(orElse(r.query("after"), "0")), Long.parseLong(orElse(r.query("wait"), "20000"))));

        server.route("GET", VISITOR + "/settings", r -> store.settings);
        server.route("GET", VISITOR + "/forms/configuration", r -> store.formConfiguration);
        server.route("POST", VISITOR + "/diagnostics", r -> {
            synchronized (store) {
                store.diagnostics.add(r.json());
            }
            return null;
        });

        server.route("POST", VISITOR + "/conversations", r -> {
            JsonObject body = r.json();
            synchronized (store) {
                Conversation existing = store.find(string(body, "acknowledgement_key"));
                if (existing != null && existing.chatStatus.state != ChatStore.ENDED) return existing;
                Conversation conversation = open(store, r, body, null);
                Message question = visitorMessage(store, conversation, "question");
                question.id = orElse(string(body, "message_id"), question.id);
                question.message.addProperty("text", string(body, "question"));
                question.respondedMessage = body.get("responded_message");
                return conversation;
            }
        });

        server.route("POST", VISITOR + "/conversations/trigger", r -> {
            JsonObject body = r.json();
            if (string(body, "bot_id") == null) return Reply.error(400, BOT_UNAVAILABLE, "No bot to trigger");
            synchronized (store) {
                Person bot = new Person();
                bot.id = string(body, "bot_id");
                bot.name = string(body, "bot_name");
                bot.type = "bot";
                Conversation conversation = open(store, r, body, bot);
                conversation.chatStatus.state = ChatStore.CONNECTED;
                return conversation;
            }
        });

        server.route("POST", VISITOR + "/conversations/leavemessage", r -> {
            JsonObject body = r.json();
            synchronized (store) {
                Conversation conversation = store.find(string(body, "acknowledgement_key"));
                if (conversation == null || conversation.chatStatus.state == ChatStore.ENDED) {
                    return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
                }
                conversation.chatStatus.state = ChatStore.MISSED;
                conversation.leftMessage = string(body, "question");
                conversation.lastModifiedTime = store.now();
                return conversation;
            }
        });

        server.route("POST", VISITOR + "/conversations/{conversation_id}/join", r -> {
            synchronized (store) {
                Conversation conversation = available(store, r.param("conversation_id"));
                if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
                conversation.joinedSessions.add(string(r.json(), "session_id"));
                return null;
            }
        });

        server.route("DELETE", VISITOR + "/chats/{chat_id}", r -> {
            synchronized (store) {
                Conversation conversation = store.find(r.param("chat_id"));
                if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
                store.conversations.remove(conversation);
                return null;
            }
        });

        // Messages of a conversation
        server.route("POST", MESSAGES, r -> postMessage(store, r, null));
        server.route("POST", MESSAGES + "/{message_uid}/reply", r -> postMessage(store, r, r.param("message_uid")));
        server.route("PUT", MESSAGES + "/{message_uid}/read", r -> {
            synchronized (store) {
                Message message = message(store, r);
                if (message == null) return Reply.error(404, 404, "No such message");
                message.readTime = store.now();
                return null;
            }
        });
        server.route("PUT", MESSAGES + "/{message_uid}", r -> changeMessage(store, r, false));
        server.route("DELETE", MESSAGES + "/{message_uid}", r -> changeMessage(store, r, true));
        server.route("GET", MESSAGES, r -> {
            synchronized (store) {
                Conversation conversation = store.find(r.param("conversation_id"));
                if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
                return page(conversation.messages, r);
            }
        });
        server.route("GET", VISITOR + "/visitors/{zldt}/messages", r -> {
            synchronized (store) {
                List<Message> all = new ArrayList<>();
                for (Conversation conversation : store.conversations) {
                    if (r.param("zldt").equals(conversation.visitorWmsId)) all.addAll(conversation.messages);
                }
                all.sort((a, b) -> Long.compare(a.time, b.time));
                return page(all, r);
            }
        });

        // Operator side
        server.route("GET", "/operator/conversations", r -> store.conversations);
        server.route("POST", "/operator/settings", r -> store.settings = r.json());
        server.route("POST", "/operator/forms/configuration", r -> store.formConfiguration = r.json());
        server.route("POST", "/operator/conversations/{id}/messages", r -> {
            JsonObject body = r.json();
            synchronized (store) {
                Conversation conversation = available(store, r.param("id"));
                if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
                Person sender = new Person();
                sender.id = orElse(string(body, "sender_id"), "operator");
                sender.name = orElse(string(body, "sender_name"), "Operator");
                sender.email = string(body, "sender_email");
                sender.type = orElse(string(body, "sender_type"), "operator");
                if (conversation.attender == null) conversation.attender = sender;
                conversation.chatStatus.state = ChatStore.CONNECTED;
                Message message = add(store, conversation, sender, orElse(string(body, "type"), "text"));
                message.message.addProperty("text", string(body, "text"));
                // A file or voice note (its url from POST /operator/files) and an info row's mode
                if (body.has("attachment")) message.message.add("attachment", body.get("attachment"));
                if (body.has("mode")) message.message.add("mode", body.get("mode"));
                message.meta = body.get("meta");
                store.push(conversation, "message", message, null);
                return message;
            }
        });
        server.route("POST", "/operator/conversations/{id}/typing", r -> {
            Conversation conversation = store.find(r.param("id"));
            if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
            store.push(conversation, "typing", null, r.json().get("typing").getAsBoolean());
            return null;
        });
        server.route("POST", "/operator/conversations/{id}/end", r -> {
            synchronized (store) {
                Conversation conversation = available(store, r.param("id"));
                if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
                conversation.chatStatus.state = ChatStore.ENDED;
                conversation.lastModifiedTime = store.now();
                store.push(conversation, "end", null, null);
                return conversation;
            }
        });
    }

    private static Conversation open(ChatStore store, Request r, JsonObject body, Person attender) {
        Conversation conversation = new Conversation();
        conversation.id = store.nextId();
        conversation.chatId = store.nextId();
        conversation.wmsChatId = store.nextId();
        conversation.acknowledgementKey = string(body, "acknowledgement_key");
        conversation.referenceId = orElse(string(body, "visit_id"), store.nextId());
        conversation.startTime = String.valueOf(store.now());
        conversation.lastModifiedTime = store.now();
        conversation.screenName = r.param("screen_name");
        conversation.visitorWmsId = string(body, "visitor_wms_id");
        conversation.visitor = body;
        conversation.attender = attender;
        // The department comes with the additional info, named by the app's settings
        String info = string(body, "additional_info");
        JsonObject additional = info != null && info.startsWith("{") ? ChatServer.GSON.fromJson(info, JsonObject.class) : null;
        String departmentId = additional != null ? string(additional, "department_id") : null;
        if (departmentId != null) {
            conversation.department = new ChatStore.Department();
            conversation.department.id = departmentId;
            JsonElement departments = store.settings.get("departments");
            if (departments != null) {
                for (JsonElement department : departments.getAsJsonArray()) {
                    if (departmentId.equals(string(department.getAsJsonObject(), "id"))) {
                        conversation.department.name = string(department.getAsJsonObject(), "name");
                    }
                }
            }
        }
        store.conversations.add(conversation);
        return conversation;
    }

    private static Message add(ChatStore store, Conversation conversation, Person sender, String type) {
        Message message = new Message();
        message.uid = store.nextId();
        message.id = message.uid;
        message.chatId = conversation.chatId;
        message.conversationId = conversation.id;
        message.sender = sender;
        message.type = type;
        message.message = new JsonObject();
        message.time = store.now();
        message.modifiedTime = message.time;
        conversation.messages.add(message);
        conversation.lastModifiedTime = message.time;
        return message;
    }

    private static Message visitorMessage(ChatStore store, Conversation conversation, String type) {
        Person visitor = new Person();
        visitor.id = conversation.visitorWmsId;
        visitor.name = string(conversation.visitor, "name");
        visitor.type = "visitor";
        return add(store, conversation, visitor, type);
    }

    private static Object postMessage(ChatStore store, Request r, String replyTo) {
        JsonObject body = r.json();
        synchronized (store) {
            Conversation conversation = available(store, r.param("conversation_id"));
            if (conversation == null) return Reply.error(404, CHAT_NOT_AVAILABLE, "Chat not available");
            if (replyTo != null && store.findMessage(conversation, replyTo) == null) {
                return Reply.error(404, 404, "No such message");
            }
            Message message = visitorMessage(store, conversation, orElse(string(body, "type"), "text"));
            message.id = orElse(string(body, "id"), message.id);
            message.message.addProperty("text", string(body, "text"));
            if (body.has("attachment")) message.message.add("attachment", body.get("attachment"));
            message.meta = body.get("meta");
            message.respondedMessage = body.get("responded_message");
            message.replyTo = replyTo;
            if (r.part("file") != null) store.files.put(message.uid, r.part("file"));
            // The visitor's own connection gets the stored message back, with its server id
            store.push(conversation, "message", message, null);
            return null;
        }
    }

    private static Object changeMessage(ChatStore store, Request r, boolean delete) {
        JsonObject body = r.json();
        synchronized (store) {
            Conversation conversation = store.find(r.param("conversation_id"));
            Message message = message(store, r);
            if (message == null) return Reply.error(404, 404, "No such message");
            if (delete) {
                message.isDeleted = true;
            } else {
                message.message.addProperty("text", string(body, "text"));
                message.isEdited = true;
            }
            message.modifiedTime = store.now();
            store.push(conversation, "message", message, null);
            return null;
        }
    }

    private static Message message(ChatStore store, Request r) {
        Conversation conversation = store.find(r.param("conversation_id"));
        return conversation == null ? null : store.findMessage(conversation, r.param("message_uid"));
    }

    /** A conversation that can still take part: known and not ended. */
    private static Conversation available(ChatStore store, String id) {
        Conversation conversation = store.find(id);
        return conversation == null || conversation.chatStatus.state == ChatStore.ENDED ? null : conversation;
    }

    /**
     * Selects messages in time order: changed after sync_time, within from_time..to_time, then
     * around message_id (before_limit older and after_limit newer ones, or with from "top" the
     * older and with "bottom" the newer ones), limited to limit (50) from the end named by from
     * ("bottom" by default: the newest).
     */
    private static List<Message> page(List<Message> messages, Request r) {
        List<Message> list = new ArrayList<>();
        long syncTime = Long.parseLong(orElse(r.query("sync_time"), "-1"));
        long fromTime = Long.parseLong(orElse(r.query("from_time"), "0"));
        long toTime = Long.parseLong(orElse(r.query("to_time"), String.valueOf(Long.MAX_VALUE)));
        for (Message message : messages) {
            if (message.modifiedTime > syncTime && message.time >= fromTime && message.time <= toTime) list.add(message);
        }
        int limit = Integer.parseInt(orElse(r.query("limit"), "50"));
        boolean fromTop = "top".equals(r.query("from"));
        String messageId = r.query("message_id");
        if (messageId != null) {
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                if (messageId.equals(list.get(i).uid) || messageId.equals(list.get(i).id)) index = i;
            }
            if (index < 0) return new ArrayList<>();
            if (r.query("before_limit") != null || r.query("after_limit") != null) {
                int before = Integer.parseInt(orElse(r.query("before_limit"), "0"));
                int after = Integer.parseInt(orElse(r.query("after_limit"), "0"));
                return new ArrayList<>(list.subList(Math.max(0, index - before), Math.min(list.size(), index + after + 1)));
            }
            list = fromTop ? list.subList(0, index) : list.subList(index + 1, list.size());
            fromTop = !fromTop;
        }
        int count = Math.min(limit, list.size());
        return new ArrayList<>(fromTop ? list.subList(0, count) : list.subList(list.size() - count, list.size()));
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String orElse(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
