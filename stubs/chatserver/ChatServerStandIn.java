// Stand-in for the live chat server (not to be had): a small JSON-over-HTTP server on loopback
// (the JDK's HttpServer) that keeps visitors' chats and messages in memory and answers the calls
// of com.zoho.livechat.android.api / comm from their inputs. Point the library at it with the
// "siq.server" system property (or the "server_url" setting); start() sets the property.
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every path is served through handle, which runs under the instance's lock, as do accept,
 * operatorMessage and startEndChatTimer, so operator actions from the caller and calls from the
 * library change chats, messages and the counters one at a time. handle reads the request body as
 * a JSON object (an empty one when nothing is sent), records it in calls, and lets answer pick the
 * reply by the path without its leading slash. A null from answer goes back as an empty object
 * with status 404; any other reply goes back with status 200. addMessage keeps each message's time
 * at least one millisecond after the one before, so every message has its own time and transcript
 * paging by a before time can split them at any point. Form answers share the messages map, stored
 * under "form_" followed by the conversation id.
 */
public class ChatServerStandIn {
    /** Chat states as the library reads them. */
    public static final int WAITING = 1, CONNECTED = 2, MISSED = 3, ENDED = 4;
    public static final int INVALID_CONVERSATION_ID = 1051;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** Chats by chat id, in the order they were started. */
    public final Map<String, JsonObject> chats = new LinkedHashMap<>();
    /** Messages by chat id, oldest first. */
    public final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
    /** Every call received, as "path body", for the caller to inspect. */
    public final List<String> calls = new ArrayList<>();
    /** The pre-chat form's title, and its steps in order: the input card type of each and its question (none: no form). */
    public String formTitle = "Before we connect you";
    public final Map<String, String> formSteps = new LinkedHashMap<>();
    {
        formSteps.put("visitor_email", "May I have your email?");
        formSteps.put("department", "Which department may help you?");
    }
    /** How many messages a transcript call returns at most (the newest of those it asks for). */
    public int transcriptPage = 10;
    /** Whether the portal is online (appstatus). */
    public boolean online = true;
    /** Whether a started chat gets a place in the queue; without one it waits with no place. */
    public boolean queue = true;
    /** Seconds a waiting visitor is expected to wait per queue place. */
    public int queueSecondsPerPlace = 60;
    private int nextId = 1;
    /** The time of the newest message: each message's time is later than the one before, as a server's are. */
    private long lastTime;

    private ChatServerStandIn(HttpServer server) { this.server = server; }

    /** Starts a server on a free loopback port and points the library at it. */
    public static ChatServerStandIn start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ChatServerStandIn standIn = new ChatServerStandIn(http);
        http.createContext("/", standIn::handle);
        http.start();
        System.setProperty("siq.server", standIn.url());
        return standIn;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        System.clearProperty("siq.server");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JsonObject body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = gson.fromJson(reader, JsonObject.class);
        }
        if (body == null) body = new JsonObject();
        calls.add(path + " " + body);
        JsonObject reply = answer(path, body);
        byte[] bytes = gson.toJson(reply == null ? new JsonObject() : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private JsonObject chatReply(JsonObject chat) {
        JsonObject reply = new JsonObject();
        reply.add("chat", chat);
        return reply;
    }

    private JsonObject error(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_code", code);
        return reply;
    }

    private JsonObject chatOfVisitor(String visitorId) {
        for (JsonObject chat : chats.values()) if (visitorId != null && visitorId.equals(text(chat, "visitorid"))) return chat;
        return null;
    }

    private JsonObject setStatus(JsonObject chat, int status) {
        if (chat == null) return error(INVALID_CONVERSATION_ID);
        chat.addProperty("status", status);
        return chatReply(chat);
    }

    private int waitingCount() {
        int count = 0;
        for (JsonObject chat : chats.values()) if (chat.get("status").getAsInt() == WAITING) count++;
        return count;
    }

    private JsonObject addMessage(String chatId, String id, String text, String sender) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("text", text);
        message.addProperty("sender", sender);
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        message.addProperty("time", lastTime);
        List<JsonObject> list = messages.computeIfAbsent(chatId, k -> new ArrayList<>());
        message.addProperty("sequence", list.size() + 1);
        list.add(message);
        return message;
    }

    /** The operator [name] takes the waiting chat [chatId]. */
    public synchronized void accept(String chatId, String name) {
        JsonObject chat = chats.get(chatId);
        chat.addProperty("status", CONNECTED);
        chat.addProperty("attender", name);
        chat.addProperty("attender_id", "op_" + name);
        chat.addProperty("queue_position", 0);
    }

    /** The operator writes [text] in [chatId]; the visitor gets it with the next transcript sync. */
    public synchronized void operatorMessage(String chatId, String text) {
        addMessage(chatId, "op_" + (nextId++), text, "operator");
    }

    /** The operator starts the end-chat timer of [chatId]: the chat ends in [seconds] unless the visitor writes. */
    public synchronized JsonObject startEndChatTimer(String chatId, int seconds) {
        JsonObject chat = chats.get(chatId);
        chat.addProperty("timer_start_time", System.currentTimeMillis());
        chat.addProperty("timer_end_time", seconds);
        return chat;
    }

    private JsonObject formStep(String type) {
        JsonObject step = new JsonObject();
        step.addProperty("msg", formSteps.get(type));
        JsonObject card = new JsonObject();
        card.addProperty("type", type);
        JsonObject meta = new JsonObject();
        meta.add("input_card", card);
        step.add("meta", meta);
        return step;
    }

    private JsonObject answer(String path, JsonObject body) {
        String chatId = text(body, "chid");
        JsonObject reply = new JsonObject();
        switch (path) {
            case "connect":
                reply.addProperty("servertime", System.currentTimeMillis());
                return reply;
            case "appstatus":
                reply.addProperty("online", online);
                return reply;
            case "conversation/start": {
                String newId = "chat_" + (nextId++);
                JsonObject chat = new JsonObject();
                chat.addProperty("chid", newId);
                chat.addProperty("convid", text(body, "convid"));
                chat.addProperty("visitorid", "visitor_" + newId);
                chat.addProperty("rchatid", newId);
                chat.addProperty("deptid", text(body, "deptid"));
                chat.addProperty("status", WAITING);
                int position = queue ? waitingCount() + 1 : 0;
                chat.addProperty("queue_position", position);
                chat.addProperty("queue_start_time", System.currentTimeMillis());
                chat.addProperty("queue_end_time", queueSecondsPerPlace);
                chats.put(newId, chat);
                String question = text(body, "question");
                if (question != null) addMessage(newId, text(body, "question_id"), question, text(body, "annonid"));
                return chatReply(chat);
            }
            case "conversation/missed": {
                JsonObject chat = new JsonObject();
                chat.addProperty("chid", chatId);
                chat.addProperty("status", MISSED);
                chats.put(chatId, chat);
                return chatReply(chat);
            }
            case "visitor/missed":
                return setStatus(chatOfVisitor(text(body, "visitorid")), text(body, "waiting_time_over") != null
                    && body.get("waiting_time_over").getAsBoolean() ? MISSED : ENDED);
            case "chat/close":
                return setStatus(chatOfVisitor(text(body, "visitorid")), ENDED);
            case "chat/reopen": {
                JsonObject chat = chats.get(chatId);
                if (chat == null) return error(INVALID_CONVERSATION_ID);
                addMessage(chatId, text(body, "question_id"), text(body, "message"), text(body, "visitorid"));
                return setStatus(chat, WAITING);
            }
            case "chat/transfer": {
                JsonObject chat = chats.get(chatId);
                if (chat == null) return error(INVALID_CONVERSATION_ID);
                chat.addProperty("deptid", text(body, "deptid"));
                chat.addProperty("attender", "operator");
                return setStatus(chat, CONNECTED);
            }
            case "chat/join": {
                JsonObject chat = chats.get(chatId);
                return chat == null ? reply : setStatus(chat, CONNECTED);
            }
            case "message/send": {
                JsonObject chat = chats.get(chatId);
                if (chat == null || chat.get("status").getAsInt() == ENDED) return error(INVALID_CONVERSATION_ID);
                addMessage(chatId, text(body, "message_id"), text(body, "message") != null ? text(body, "message") : text(body, "file_name"), text(body, "sender"));
                return reply;
            }
            case "messages/transcript": {
                List<JsonObject> older = new ArrayList<>();
                Long before = body.has("before") && !body.get("before").isJsonNull() ? body.get("before").getAsLong() : null;
                for (JsonObject message : messages.getOrDefault(chatId, List.of()))
                    if (before == null || message.get("time").getAsLong() < before) older.add(message);
                JsonArray list = new JsonArray();
                older.subList(Math.max(0, older.size() - transcriptPage), older.size()).forEach(list::add);
                reply.add("messages", list);
                reply.addProperty("more", older.size() > transcriptPage);
                if (chats.containsKey(chatId)) reply.add("chat", chats.get(chatId));
                return reply;
            }
            case "transcript/email": {
                JsonArray emails = body.getAsJsonArray("emails");
                if (!chats.containsKey(chatId)) return error(INVALID_CONVERSATION_ID);
                for (JsonElement email : emails) if (!EMAIL.matcher(email.getAsString()).matches()) return error(400);
                return reply;
            }
            case "form/message": {
                List<JsonObject> answers = messages.computeIfAbsent("form_" + text(body, "convid"), k -> new ArrayList<>());
                JsonObject answer = new JsonObject();
                answer.addProperty("text", text(body, "message"));
                answers.add(answer);
                List<String> steps = new ArrayList<>(formSteps.keySet());
                if (answers.size() < steps.size()) reply.add("form", formStep(steps.get(answers.size())));
                reply.addProperty("complete", answers.size() >= steps.size());
                return reply;
            }
            case "form/config": {
                if (formSteps.isEmpty()) return reply;
                JsonObject form = new JsonObject();
                form.addProperty("title", formTitle);
                reply.add("form", form);
                return reply;
            }
            case "typing":
            case "message/read":
            case "log":
            case "consent/translation":
                return reply;
            default:
                return null;
        }
    }
}
