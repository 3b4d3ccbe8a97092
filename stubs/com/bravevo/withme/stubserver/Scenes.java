// Replacement for the app's servers: loads scenes.json and builds the dialogues the server
// answers and pushes.
package com.bravevo.withme.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dialogue data of the replacement for the app's servers (see StubServer): reads scenes.json from
 * the class path and turns a scene into the three shapes the app reads (QueryConfigData,
 * SendMessageResponseData, SendMessageSocketResponse). A scene is {id, dialogueName, keyword?,
 * dialogueList: [detail]}; a detail is a QueryConfigDetail whose userScheduleTask carries
 * offsetMinutes instead of a time.
 */
final class Scenes {

    private final JsonObject root;
    private final AtomicLong taskIds = new AtomicLong();

    Scenes() {
        InputStream in = Scenes.class.getResourceAsStream("scenes.json");
        if (in == null) throw new IllegalStateException("scenes.json is not on the class path");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Profile and character every new user starts with (QuerySelfInfoData without its id). */
    JsonObject newUser() {
        return root.getAsJsonObject("newUser").deepCopy();
    }

    /** Scene configured for a fixDialogueType such as NEW_USER_WELCOME_SCENE, or null. */
    JsonObject configuration(String type) {
        JsonElement id = root.getAsJsonObject("configurations").get(type);
        return id == null ? null : scene(id.getAsLong());
    }

    JsonObject scene(long id) {
        for (JsonElement scene : root.getAsJsonArray("scenes")) {
            if (scene.getAsJsonObject().get("id").getAsLong() == id) return scene.getAsJsonObject();
        }
        return null;
    }

    /** A one-detail scene holding the detail with this id, or null. */
    JsonObject detail(long id) {
        for (JsonElement scene : root.getAsJsonArray("scenes")) {
            for (JsonElement detail : list(scene.getAsJsonObject(), "dialogueList")) {
                if (detail.getAsJsonObject().get("id").getAsLong() == id) {
                    return wrap(id, detail.getAsJsonObject().get("dialogueName").getAsString(), detail.getAsJsonObject());
                }
            }
        }
        return null;
    }

    /** First scene whose keyword the text holds, or null. */
    JsonObject match(String text) {
        for (JsonElement scene : root.getAsJsonArray("scenes")) {
            JsonElement keyword = scene.getAsJsonObject().get("keyword");
            if (keyword != null && !keyword.getAsString().isEmpty() && text.contains(keyword.getAsString())) {
                return scene.getAsJsonObject();
            }
        }
        return null;
    }

    /** The reply to a text no scene matches: it quotes the text back. */
    JsonObject quote(String text) {
        JsonObject item = new JsonObject();
        item.addProperty("id", 0);
        item.addProperty("dialogueSequence", 1);
        item.addProperty("dialogueContentType", 0);
        item.addProperty("dialogueContent", "你说的是「" + text + "」，我记住了");
        JsonObject detail = new JsonObject();
        detail.addProperty("id", 0);
        detail.addProperty("dialogueName", "回复");
        JsonArray items = new JsonArray();
        items.add(item);
        detail.add("dialogueDetailList", items);
        return wrap(0, "回复", detail);
    }

    /**
     * Copies of the scene's details as sent now: each schedule task gets a fresh id and a time
     * offsetMinutes from now; {userMessage} in it becomes the user's text.
     */
    List<JsonObject> render(JsonObject scene, String userMessage) {
        List<JsonObject> details = new ArrayList<>();
        for (JsonElement element : list(scene, "dialogueList")) {
            JsonObject detail = element.getAsJsonObject().deepCopy();
            JsonObject task = detail.getAsJsonObject("userScheduleTask");
            if (task != null) {
                JsonElement offset = task.remove("offsetMinutes");
                long time = System.currentTimeMillis() + (offset == null ? 0 : offset.getAsLong()) * 60_000L;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                task.addProperty("id", taskIds.incrementAndGet());
                task.addProperty("scheduleTime", format.format(new Date(time)));
                task.addProperty("scheduleTimeTimestamp", time);
                for (String key : new String[]{"taskOriginal", "taskValue"}) {
                    String value = task.has(key) ? task.get(key).getAsString() : "";
                    task.addProperty(key, value.replace("{userMessage}", userMessage == null ? "" : userMessage));
                }
            }
            details.add(detail);
        }
        return details;
    }

    /** QueryConfigData: the details as dialogueList. */
    JsonObject configData(JsonObject scene, List<JsonObject> details) {
        JsonObject data = head(scene);
        JsonArray dialogueList = new JsonArray();
        for (JsonObject detail : details) dialogueList.add(detail);
        data.add("dialogueList", dialogueList);
        data.add("actionList", new JsonArray());
        data.add("buttonList", new JsonArray());
        return data;
    }

    /** SendMessageResponseData: the details' items, buttons and actions in one flat list each. */
    JsonObject messageData(JsonObject scene, List<JsonObject> details) {
        JsonObject data = head(scene);
        for (String key : new String[]{"dialogueDetailList", "buttonList", "actionList"}) {
            JsonArray all = new JsonArray();
            for (JsonObject detail : details) all.addAll(list(detail, key));
            data.add(key, all);
        }
        return data;
    }

    /** SendMessageSocketResponse: one SendMessageSocketDataItem per detail. */
    JsonObject socketBody(List<JsonObject> details) {
        JsonArray items = new JsonArray();
        for (JsonObject detail : details) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"dialogueDetailList", "buttonList", "actionList"}) {
                item.add(key, list(detail, key));
            }
            if (detail.has("userScheduleTask")) item.add("userScheduleTask", detail.get("userScheduleTask"));
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("data", items);
        return body;
    }

    private static JsonObject head(JsonObject scene) {
        JsonObject data = new JsonObject();
        data.add("id", scene.get("id"));
        data.add("dialogueName", scene.get("dialogueName"));
        return data;
    }

    private static JsonObject wrap(long id, String name, JsonObject detail) {
        JsonObject scene = new JsonObject();
        scene.addProperty("id", id);
        scene.addProperty("dialogueName", name);
        JsonArray list = new JsonArray();
        list.add(detail);
        scene.add("dialogueList", list);
        return scene;
    }

    private static JsonArray list(JsonObject owner, String key) {
        JsonArray array = owner.getAsJsonArray(key);
        return array == null ? new JsonArray() : array;
    }
}
