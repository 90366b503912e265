// Part of the stand-in server: the Firebase Realtime Database's REST form on the tree's
// "firebase" node. GET/PUT/PATCH /firebase/<path>.json read, replace and merge data as Firebase
// does: arrays are kept as objects keyed "0", "1", ..., nulls and empty objects
// are not kept, and a read gives an object whose keys are mostly 0..n back as an array.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FirebaseEndpoint {

    private static final String ROOT = "firebase";

    private FirebaseEndpoint() {
    }

    static StandInServer.Response handle(StandInServer.Request request, JsonObject tree) {
        String rest = request.path.substring(("/" + ROOT).length());
        if (!rest.endsWith(".json")) {
            return StandInServer.Response.json(400, restError("The path must end in .json"));
        }
        List<String> path = new ArrayList<>();
        path.add(ROOT);
        for (String segment : rest.substring(0, rest.length() - ".json".length()).split("/")) {
            if (!segment.isEmpty()) {
                path.add(StandInServer.decode(segment));
            }
        }
        switch (request.method) {
            case "GET":
                return StandInServer.Response.json(200, toRest(get(tree, path)));
            case "PUT": {
                JsonElement value;
                try {
                    value = request.bodyJson();
                } catch (JsonParseException e) {
                    return StandInServer.Response.json(400, restError("Invalid data; couldn't parse JSON object, array, or value."));
                }
                set(tree, path, value);
                CardFilters.afterWrite(tree);
                return StandInServer.Response.json(200, value);
            }
            case "PATCH": {
                JsonElement update;
                try {
                    update = request.bodyJson();
                } catch (JsonParseException e) {
                    update = null;
                }
                if (update == null || !update.isJsonObject()) {
                    return StandInServer.Response.json(400, restError("Invalid data; couldn't parse JSON object."));
                }
                for (Map.Entry<String, JsonElement> entry : update.getAsJsonObject().entrySet()) {
                    List<String> childPath = new ArrayList<>(path);
                    for (String key : entry.getKey().split("/")) {
                        if (!key.isEmpty()) {
                            childPath.add(key);
                        }
                    }
                    set(tree, childPath, entry.getValue());
                }
                CardFilters.afterWrite(tree);
                return StandInServer.Response.json(200, update);
            }
            default:
                return StandInServer.Response.json(405, restError("Method not allowed"));
        }
    }

    /** The value at path from the tree's top (JsonNull when there is none). */
    static JsonElement get(JsonObject tree, List<String> path) {
        JsonElement node = tree;
        for (String key : path) {
            if (!node.isJsonObject() || !node.getAsJsonObject().has(key)) {
                return JsonNull.INSTANCE;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }

    /**
     * Replaces the value at path (from the tree's top); null or an empty object removes it, and
     * objects left empty above it go too. A value met on the way down is replaced by an object.
     */
    static void set(JsonObject tree, List<String> path, JsonElement value) {
        setIn(tree, path, 0, normalize(value));
    }

    /** Keeps the "firebase" node of a freshly loaded tree in the form writes leave it in. */
    static void normalizeTree(JsonObject tree) {
        JsonElement root = normalize(tree.get(ROOT));
        tree.remove(ROOT);
        if (root != null) {
            tree.add(ROOT, root);
        }
    }

    private static void setIn(JsonObject node, List<String> path, int index, JsonElement value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.add(key, value);
            }
            return;
        }
        JsonElement child = node.get(key);
        if (child == null || !child.isJsonObject()) {
            if (value == null) {
                return;
            }
            child = new JsonObject();
            node.add(key, child);
        }
        setIn(child.getAsJsonObject(), path, index + 1, value);
        if (child.getAsJsonObject().size() == 0) {
            node.remove(key);
        }
    }

    /** Arrays become objects keyed by index; nulls and empty objects become null (nothing). */
    private static JsonElement normalize(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value;
        }
        JsonObject object = new JsonObject();
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement item = normalize(array.get(i));
                if (item != null) {
                    object.add(String.valueOf(i), item);
                }
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                JsonElement item = normalize(entry.getValue());
                if (item != null) {
                    object.add(entry.getKey(), item);
                }
            }
        }
        return object.size() == 0 ? null : object;
    }

    /**
     * A copy for a REST reply: an object whose keys are all integers 0 and up, with more than half
     * of 0..max present, is given as an array (missing places null), as Firebase does.
     */
    static JsonElement toRest(JsonElement value) {
        if (!value.isJsonObject()) {
            return value;
        }
        JsonObject object = value.getAsJsonObject();
        int max = -1;
        boolean arrayLike = object.size() > 0;
        for (String key : object.keySet()) {
            if (!key.matches("0|[1-9][0-9]{0,8}")) {
                arrayLike = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(key));
        }
        if (arrayLike && object.size() * 2 > max + 1) {
            JsonArray array = new JsonArray();
            for (int i = 0; i <= max; i++) {
                JsonElement item = object.get(String.valueOf(i));
                array.add(item == null ? JsonNull.INSTANCE : toRest(item));
            }
            return array;
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            copy.add(entry.getKey(), toRest(entry.getValue()));
        }
        return copy;
    }

    /** Firebase REST's error body: {"error": "..."}. */
    private static JsonObject restError(String message) {
        JsonObject body = new JsonObject();
        body.add("error", new JsonPrimitive(message));
        return body;
    }
}
