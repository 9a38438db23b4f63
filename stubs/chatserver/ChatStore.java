/*
 * Stand-in for the chat server's storage: conversations, their messages, the push events waiting
 * for each visitor connection, the app's settings and the diagnostics reports, all in memory.
 * Field names go on the wire in snake case (ChatServer.GSON); transient fields stay on the server.
 */
package chatserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChatStore {

    /** Conversation states: 1 waiting, 2 connected, 3 missed (message left), 4 ended. */
    public static final int WAITING = 1, CONNECTED = 2, MISSED = 3, ENDED = 4;

    public static final class State {
        public int state;

        State(int state) {
            this.state = state;
        }
    }

    public static final class Department {
        public String id;
        public String name;
    }

    public static final class Person {
        public String id;
        public String name;
        public String email;
        /** visitor, operator or bot */
        public String type;
    }

    public static final class Conversation {
        public String id;
        public String chatId;
        public String wmsChatId;
        public String acknowledgementKey;
        public String referenceId;
        public String startTime;
        public long lastModifiedTime;
        public State chatStatus = new State(WAITING);
        public Department department;
        public String queueType;
        public String module;
        public Integer currentPosition;
        public Long averageResponseTime;
        public Person attender;
        public transient String screenName;
        public transient String visitorWmsId;
        public transient JsonObject visitor;
        public transient final List<Message> messages = new ArrayList<>();
        public transient final List<String> joinedSessions = new ArrayList<>();
        public transient String leftMessage;
    }

    public static final class Message {
        /** The client's id of the message */
        public String id;
        /** The server's id of the message */
        public String uid;
        public String chatId;
        public String conversationId;
        public Person sender;
        public String type;
        /** The content: text, and for info rows the mode */
        public JsonObject message;
        public JsonElement meta;
        public JsonElement respondedMessage;
        public String replyTo;
        public long time;
        public long modifiedTime;
        public boolean isDeleted;
        public boolean isEdited;
        public Long readTime;
    }

    public static final class Event {
        public long seq;
        /** message, typing or end */
        public String type;
        public String conversationId;
        public String chatId;
        public String wmsChatId;
        public String acknowledgementKey;
        public Message message;
        public Boolean typing;
        /** The value of a chat screen event: "start seconds" of a timer, a mail's outcome, a language */
        public String value;
    }

    public final List<Conversation> conversations = new ArrayList<>();
    public final List<JsonObject> diagnostics = new ArrayList<>();
    /** The app's settings, as the operator side posted them */
    public JsonObject settings = new JsonObject();
    public JsonObject formConfiguration;
    /** Files uploaded with messages, by the message's server id, and files the operator side posted, by their url */
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Event>> events = new HashMap<>();
    private long lastId = 1000;
    private long lastTime;
    private boolean closed;

    public synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /** Server time in milliseconds, strictly increasing so that messages keep their order. */
    public synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Finds a conversation by its id, chat id, WMS chat id or acknowledgement key. */
    public synchronized Conversation find(String anyId) {
        for (Conversation conversation : conversations) {
            if (anyId != null && (anyId.equals(conversation.id) || anyId.equals(conversation.chatId)
                    || anyId.equals(conversation.wmsChatId) || anyId.equals(conversation.acknowledgementKey))) {
                return conversation;
            }
        }
        return null;
    }

    public synchronized Message findMessage(Conversation conversation, String uidOrId) {
        for (Message message : conversation.messages) {
            if (uidOrId.equals(message.uid) || uidOrId.equals(message.id)) return message;
        }
        return null;
    }

    /** Queues an event for the conversation's visitor connection and wakes its poll. */
    public synchronized void push(Conversation conversation, String type, Message message, Boolean typing) {
        if (conversation.visitorWmsId == null) return;
        Event event = new Event();
        List<Event> queue = events.computeIfAbsent(conversation.visitorWmsId, k -> new ArrayList<>());
        event.seq = queue.size() + 1;
        event.type = type;
        event.conversationId = conversation.id;
        event.chatId = conversation.chatId;
        event.wmsChatId = conversation.wmsChatId;
        event.acknowledgementKey = conversation.acknowledgementKey;
        event.message = message;
        event.typing = typing;
        queue.add(event);
        notifyAll();
    }

    /** An event of the chat screen's kinds (endtimer, transcript, translation) with its value. */
    public synchronized void push(Conversation conversation, String type, String value) {
        push(conversation, type, null, null);
        List<Event> queue = events.get(conversation.visitorWmsId);
        if (queue != null) queue.get(queue.size() - 1).value = value;
    }

    /** The events after the given sequence number, waiting up to waitMillis for the first one. */
    public synchronized List<Event> poll(String wmsId, long after, long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        while (!closed) {
            List<Event> queue = events.getOrDefault(wmsId, new ArrayList<>());
            if (queue.size() > after) return new ArrayList<>(queue.subList((int) after, queue.size()));
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            wait(left);
        }
        return new ArrayList<>();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
