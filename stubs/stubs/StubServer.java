/*
 * Stand-in for the servers this app talks to, which can't be had here (not app code): the REST
 * back end at https://project.example with its licence endpoint, and the web-UI update hosts
 * https://admin.updates.example/ and https://family.updates.example/. It runs on this machine
 * (127.0.0.1) inside the JVM; stubs.https.Handler sends the app's https requests to it.
 *
 * It keeps what each call changes and answers from it. Sign-in is not rebuilt: any Bearer token
 * whose payload has "sub" is that user. Calls, safety events and messages are seeded by the run;
 * the update hosts serve files from the folder the run names. The licence endpoint always refuses.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

public final class StubServer {
    public static final String HOST = "127.0.0.1";
    private static HttpServer server;
    private static JsonObject db = empty();
    private static volatile Path files;
    /** False: the app's requests fail as without a connection (stubs.https.Handler reads it). */
    public static volatile boolean reachable = true;

    private StubServer() {}

    /** The port it listens on; it starts on first use. */
    public static synchronized int port() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(HOST, Integer.getInteger("stub.port", 0)), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", StubServer::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static JsonObject empty() {
        JsonObject o = new JsonObject();
        for (String map : new String[] {"calls", "safety_events", "messages", "push", "locations"}) o.add(map, new JsonObject());
        o.addProperty("grant_requests", 0);
        for (String list : new String[] {"device_events", "deletion_requests"}) o.add(list, new JsonArray());
        return o;
    }

    /** Forgets everything: a fresh server for the next run. */
    public static synchronized void reset() {
        db = empty();
        files = null;
        reachable = true;
    }

    /** The folder whose <host>/<path> files the update hosts serve. */
    public static void serveFiles(String folder) {
        files = Paths.get(folder);
    }

    /** Adds a call ("calls", keyed by call_id), a safety event ("safety_events", by id) or a message ("messages", by id). */
    public static synchronized void seed(String table, String json) {
        JsonObject row = JsonParser.parseString(json).getAsJsonObject();
        db.getAsJsonObject(table).add(row.get(table.equals("calls") ? "call_id" : "id").getAsString(), row);
    }

    /** Everything it holds, as JSON. */
    public static synchronized String state() {
        return db.toString();
    }

    private static void handle(HttpExchange x) throws IOException {
        int status;
        JsonElement answer;
        byte[] raw = null;
        String path = x.getRequestURI().getPath();
        try {
            if (x.getRequestMethod().equals("GET") && (path.startsWith("/admin.updates.example/") || path.startsWith("/family.updates.example/"))) {
                Path file = files == null || path.contains("..") ? null : files.resolve(path.substring(1));
                raw = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                send(x, raw == null ? 404 : 200, raw == null ? new byte[0] : raw, "application/octet-stream");
                return;
            }
            if (!x.getRequestMethod().equals("POST") || !path.startsWith("/project.example/")) {
                send(x, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            String user = user(x);
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (user == null) {
                status = 401;
                answer = error("not signed in");
            } else if (path.equals("/project.example/functions/v1/offline-grant")) {
                synchronized (StubServer.class) {
                    db.addProperty("grant_requests", db.get("grant_requests").getAsInt() + 1);
                }
                status = 403;
                answer = error("no active package");
            } else if (path.startsWith("/project.example/rest/v1/rpc/")) {
                synchronized (StubServer.class) {
                    answer = rpc(path.substring("/project.example/rest/v1/rpc/".length()), in, user);
                }
                status = 200;
            } else {
                status = 404;
                answer = error("not found");
            }
        } catch (Refused r) {
            status = r.status;
            answer = error(r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        send(x, status, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The token's user, or null without an apikey or a token whose payload names "sub". */
    private static String user(HttpExchange x) {
        String key = x.getRequestHeaders().getFirst("apikey");
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isBlank() || auth == null || !auth.startsWith("Bearer ")) return null;
        try {
            String[] parts = auth.substring(7).split("\\.");
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            String sub = claims.get("sub").getAsString().trim();
            return sub.isEmpty() ? null : sub;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static String text(JsonObject in, String name) {
        JsonElement e = in.get(name);
        if (e == null || e.isJsonNull() || e.getAsString().isBlank()) throw new Refused(400, name + " required");
        return e.getAsString();
    }

    /** A row that exists and that this user may see, else 404. */
    private static JsonObject row(String table, String id, String user, String... owners) {
        JsonObject row = db.getAsJsonObject(table).getAsJsonObject(id);
        if (row != null) for (String owner : owners) if (row.has(owner) && row.get(owner).getAsString().equals(user)) return row;
        throw new Refused(404, table + " " + id + " not found");
    }

    private static JsonElement rpc(String name, JsonObject in, String user) {
        String now = Instant.now().toString();
        switch (name) {
            case "ft_register_push": {
                JsonObject push = new JsonObject();
                push.addProperty("token", text(in, "p_token"));
                push.addProperty("registered_at", now);
                db.getAsJsonObject("push").add(user, push);
                return push;
            }
            case "ft_push_diagnostics": {
                JsonObject push = db.getAsJsonObject("push").getAsJsonObject(user);
                if (push == null || !push.get("token").getAsString().equals(text(in, "p_token"))) throw new Refused(404, "push token not registered");
                push.add("diagnostics", in.getAsJsonObject("p_diagnostics"));
                return JsonNull.INSTANCE;
            }
            case "ft_ack_call_push": {
                JsonObject call = row("calls", text(in, "p_call"), user, "recipient_id");
                JsonObject receipt = new JsonObject();
                receipt.addProperty("type", in.has("p_type") ? in.get("p_type").getAsString() : "");
                receipt.addProperty("state", text(in, "p_state"));
                receipt.addProperty("client_time", in.has("p_client_time") ? in.get("p_client_time").getAsString() : "");
                if (!call.has("receipts")) call.add("receipts", new JsonArray());
                call.getAsJsonArray("receipts").add(receipt);
                return JsonNull.INSTANCE;
            }
            case "ft_send_message": {
                JsonObject message = new JsonObject();
                message.addProperty("id", UUID.randomUUID().toString());
                message.addProperty("conversation_id", text(in, "p_conversation"));
                message.addProperty("sender_id", user);
                message.addProperty("client_id", in.has("p_client") && !in.get("p_client").isJsonNull() ? in.get("p_client").getAsString() : "");
                message.addProperty("text", text(in, "p_text"));
                message.addProperty("created_at", now);
                db.getAsJsonObject("messages").add(message.get("id").getAsString(), message);
                return message;
            }
            case "ft_ack_messages": {
                String conversation = text(in, "p_conversation");
                JsonArray ids = in.getAsJsonArray("p_ids");
                for (JsonElement id : ids) {
                    JsonObject message = row("messages", id.getAsString(), user, "recipient_id");
                    if (!message.get("conversation_id").getAsString().equals(conversation)) throw new Refused(404, "message not in conversation");
                    message.addProperty("delivered_at", now);
                    if (in.has("p_read") && in.get("p_read").getAsBoolean()) message.addProperty("read_at", now);
                }
                JsonObject acked = new JsonObject();
                acked.addProperty("acked", ids.size());
                return acked;
            }
            case "ft_call_action": {
                JsonObject call = row("calls", text(in, "p_call"), user, "recipient_id");
                String action = text(in, "p_action");
                if (!action.equals("decline") && !action.equals("answer")) throw new Refused(400, "unknown action");
                if (!call.get("status").getAsString().equals("ringing")) throw new Refused(409, "call is " + call.get("status").getAsString());
                call.addProperty("status", action.equals("decline") ? "declined" : "answered");
                return state(call);
            }
            case "ft_call_state":
                return state(row("calls", text(in, "p_call"), user, "recipient_id", "caller_id"));
            case "record_my_device_event": {
                JsonObject event = in.deepCopy();
                text(in, "p_event_type");
                event.addProperty("user", user);
                event.addProperty("recorded_at", now);
                db.getAsJsonArray("device_events").add(event);
                return JsonNull.INSTANCE;
            }
            case "record_my_location": {
                // One row per point id, in the order first sent.
                JsonObject rows = db.getAsJsonObject("locations").getAsJsonObject(user);
                if (rows == null) db.getAsJsonObject("locations").add(user, rows = new JsonObject());
                JsonObject row = in.deepCopy();
                row.addProperty("recorded_at", now);
                rows.add(text(in, "p_point_id"), row);
                return JsonNull.INSTANCE;
            }
            case "ft_safety_event":
                return row("safety_events", text(in, "p_event"), user, "user_id");
            case "ft_request_account_deletion": {
                JsonObject request = new JsonObject();
                request.addProperty("user", user);
                request.addProperty("requested_at", now);
                db.getAsJsonArray("deletion_requests").add(request);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "requested");
                return answer;
            }
            default:
                throw new Refused(404, "function " + name + " not found");
        }
    }

    /** A call as ft_call_state tells it: without the receipts kept beside it. */
    private static JsonObject state(JsonObject call) {
        JsonObject copy = call.deepCopy();
        copy.remove("receipts");
        return copy;
    }
}
