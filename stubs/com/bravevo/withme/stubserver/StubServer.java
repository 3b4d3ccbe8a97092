// Replacement for the app's servers (the HTTP API and the socket server cannot be had here):
// the HTTP API under /idol-api/ with the state it keeps per token.
package com.bravevo.withme.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small replacement for the app's servers, which can't be had here: the HTTP API under /idol-api/
 * (38081 release, 18081 debug) and the socket server (SocketServer, 38090 / 18090), both on HOST
 * (127.0.0.1 unless -Dstubserver.host). Bodies are {code, message, data}, success when code is
 * 200; a failure also carries its code as the HTTP status. The Authorization header (the bare
 * token) says whose data it is; all state is kept in memory per token. Dialogues come from
 * scenes.json (Scenes) and are also pushed to the user's socket.
 * Start: mvn -q compile exec:java@stub-server [-Dexec.args=release|debug] (no argument: both).
 */
public final class StubServer {

    private static final String CONTEXT = "/idol-api/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Every endpoint the app calls, with the HTTP method it uses. */
    private static final Map<String, String> ROUTES = new HashMap<>();

    static {
        ROUTES.put("api/dialogue/configuration/queryConfiguration", "GET");
        ROUTES.put("api/dialogue/dialogue/receiveUserMessage", "GET");
        ROUTES.put("api/dialogue/dialogue/receiveSceneId", "GET");
        ROUTES.put("api/dialogue/dialogue/receiveSceneDetailId", "GET");
        ROUTES.put("api/user/opinion/submit", "POST");
        ROUTES.put("api/user/opinion/queryUserOption", "GET");
        ROUTES.put("api/register/auth/logout", "POST");
        ROUTES.put("api/daemon/userdeamon/editUserInfo", "PATCH");
        ROUTES.put("api/daemon/userdeamon/queryUserInfo", "GET");
        ROUTES.put("api/register/user/editUserRemind", "PATCH");
        ROUTES.put("api/daemon/userdeamon/editUserDevice", "PATCH");
    }

    /** What the server keeps for one token. */
    private static final class User {
        final long id;
        /** QuerySelfInfoData: id, userNickname, charactersNickname, customCharactersAvatar, characterBO. */
        final JsonObject info;
        String avatar = "";
        String remindTime;
        String deviceToken;
        /** {id, opinion}, oldest first. */
        final List<JsonObject> opinions = new ArrayList<>();

        User(long id, JsonObject info) {
            this.id = id;
            this.info = info;
            info.addProperty("id", id);
        }
    }

    /** A failure reply: code (also the HTTP status) and message. */
    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Loopback address to listen on (-Dstubserver.host, default 127.0.0.1). */
    public static final String HOST = System.getProperty("stubserver.host", "127.0.0.1");

    public final boolean release;
    public final int httpPort;
    public final int socketPort;
    private final Scenes scenes = new Scenes();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final SocketServer socket;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(boolean release) throws Exception {
        this.release = release;
        httpPort = release ? 38081 : 18081;
        socketPort = release ? 38090 : 18090;
        socket = new SocketServer(socketPort);
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        } catch (IOException e) {
            socket.stop();
            executor.shutdown();
            throw e;
        }
        http.createContext(CONTEXT, this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts HTTP and socket on the ports of that mode (release or debug). */
    public static StubServer start(boolean release) throws Exception {
        return new StubServer(release);
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length == 0 ? "both" : args[0];
        if (args.length > 1 || !mode.matches("release|debug|both")) {
            System.err.println("usage: StubServer [release|debug]");
            System.exit(2);
        }
        for (boolean release : new boolean[]{true, false}) {
            if (mode.equals(release ? "debug" : "release")) continue;
            StubServer server = start(release);
            System.out.println((release ? "release" : "debug") + ": http://" + HOST + ":" + server.httpPort
                    + CONTEXT + "  socket " + HOST + ":" + server.socketPort);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        socket.stop();
    }

    // Read access for tests; null / 0 for a token the server has never seen.

    public String deviceToken(String token) {
        User user = users.get(token);
        return user == null ? null : user.deviceToken;
    }

    public String remindTime(String token) {
        User user = users.get(token);
        return user == null ? null : user.remindTime;
    }

    public String nickname(String token) {
        User user = users.get(token);
        return user == null ? null : user.info.get("userNickname").getAsString();
    }

    public String avatar(String token) {
        User user = users.get(token);
        return user == null ? null : user.avatar;
    }

    public int opinionCount(String token) {
        User user = users.get(token);
        return user == null ? 0 : user.opinions.size();
    }

    /** Whether the user's socket connection has said ACTIVE and is still open. */
    public boolean isConnected(String token) {
        return socket.isConnected(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            reply = route(exchange);
        } catch (ApiError e) {
            reply = failure(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = failure(500, "服务器内部错误：" + e);
        }
        int code = reply.get("code").getAsInt();
        System.out.println("[stub-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        String method = ROUTES.get(path);
        if (method == null) throw new ApiError(404, "没有这个接口：" + path);
        if (!method.equals(exchange.getRequestMethod())) throw new ApiError(405, path + " 只接受 " + method);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.trim().isEmpty()) throw new ApiError(401, "未登录");
        User user = users.computeIfAbsent(token.trim(), t -> new User(ids.incrementAndGet(), scenes.newUser()));
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = method.equals("GET") ? null : body(exchange);

        switch (path) {
            case "api/dialogue/configuration/queryConfiguration":
                return play(token.trim(), scenes.configuration(text(query, "fixDialogueType")), null, false);
            case "api/dialogue/dialogue/receiveSceneId":
                return play(token.trim(), scenes.scene(number(query, "sceneId")), null, false);
            case "api/dialogue/dialogue/receiveSceneDetailId":
                return play(token.trim(), scenes.detail(number(query, "sceneDetailId")), null, false);
            case "api/dialogue/dialogue/receiveUserMessage": {
                String message = text(query, "userMessage");
                JsonObject scene = scenes.match(message);
                return play(token.trim(), scene != null ? scene : scenes.quote(message), message, true);
            }
            case "api/user/opinion/submit": {
                String opinion = field(body, "opinion");
                if (opinion.isEmpty()) throw new ApiError(400, "意见不能为空");
                JsonObject item = new JsonObject();
                item.addProperty("id", ids.incrementAndGet());
                item.addProperty("opinion", opinion);
                synchronized (user) {
                    user.opinions.add(item);
                }
                return success(null);
            }
            case "api/user/opinion/queryUserOption":
                return success(opinions(user, number(query, "pageId"), number(query, "pageSize")));
            case "api/register/auth/logout":
                // The device token stays: the app never uploads a stored token again.
                return success(null);
            case "api/daemon/userdeamon/editUserInfo": {
                String nickname = field(body, "userNickname");
                String avatar = field(body, "userAvatar");
                if (nickname.isEmpty() && avatar.isEmpty()) throw new ApiError(400, "昵称和头像都为空");
                synchronized (user) {
                    if (!nickname.isEmpty()) user.info.addProperty("userNickname", nickname);
                    if (!avatar.isEmpty()) user.avatar = avatar;
                }
                return success(null);
            }
            case "api/daemon/userdeamon/queryUserInfo":
                synchronized (user) {
                    return success(user.info.deepCopy());
                }
            case "api/register/user/editUserRemind": {
                String time = field(body, "remindTime");
                if (time.isEmpty()) throw new ApiError(400, "提醒时间为空");
                user.remindTime = time;
                return success(null);
            }
            case "api/daemon/userdeamon/editUserDevice": {
                String deviceToken = field(body, "notificationDeviceToken");
                if (deviceToken.isEmpty()) throw new ApiError(400, "deviceToken 为空");
                user.deviceToken = deviceToken;
                return success(null);
            }
            default:
                throw new ApiError(404, "没有这个接口：" + path);
        }
    }

    /**
     * Serves a scene and pushes the same dialogue to the user's socket. The HTTP data is
     * SendMessageResponseData for a user message, QueryConfigData otherwise.
     */
    private JsonObject play(String token, JsonObject scene, String userMessage, boolean messageShape) {
        if (scene == null) throw new ApiError(404, "场景不存在");
        List<JsonObject> details = scenes.render(scene, userMessage);
        if (!socket.push(token, GSON.toJson(scenes.socketBody(details)))) {
            System.out.println("[stub-server] no socket connection for this user, dialogue not pushed");
        }
        return success(messageShape ? scenes.messageData(scene, details) : scenes.configData(scene, details));
    }

    /** CommentData: the user's opinions older than pageId (all when pageId is 0), newest first. */
    private static JsonObject opinions(User user, long pageId, long pageSize) {
        if (pageId < 0 || pageSize <= 0) throw new ApiError(400, "pageId 或 pageSize 不对");
        JsonObject author = new JsonObject();
        JsonArray page = new JsonArray();
        JsonObject data = new JsonObject();
        synchronized (user) {
            author.addProperty("userKey", String.valueOf(user.id));
            author.addProperty("userAvatar", user.avatar);
            author.add("userNickname", user.info.get("userNickname"));
            for (int i = user.opinions.size() - 1; i >= 0 && page.size() < pageSize; i--) {
                JsonObject item = user.opinions.get(i);
                if (pageId != 0 && item.get("id").getAsLong() >= pageId) continue;
                JsonObject copy = item.deepCopy();
                copy.add("user", author);
                page.add(copy);
            }
            data.addProperty("totalCount", user.opinions.size());
        }
        data.add("pageList", page);
        return data;
    }

    private static JsonObject success(JsonElement data) {
        JsonObject reply = failure(200, "success");
        if (data != null) reply.add("data", data);
        return reply;
    }

    private static JsonObject failure(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String text(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.trim().isEmpty()) throw new ApiError(400, "缺少参数 " + name);
        return value.trim();
    }

    private static long number(Map<String, String> query, String name) {
        try {
            return Long.parseLong(text(query, name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " 不是数字");
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try {
            return JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "请求体不是 JSON 对象");
        }
    }

    /** A string field of the body, trimmed; "" when absent or null. */
    private static String field(JsonObject body, String name) {
        JsonElement value = body.get(name);
        if (value == null || value.isJsonNull()) return "";
        if (!value.isJsonPrimitive()) throw new ApiError(400, name + " 不是字符串");
        return value.getAsString().trim();
    }
}
