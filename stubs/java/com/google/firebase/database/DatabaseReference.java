// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, which is not
// served here): a location in the database. Writes go to the stand-in server's JSON tree at once
// (PUT for setValue, PATCH for updateChildren) and then the listeners that see the location are
// told; values are turned into JSON as Firebase does (Map as object, List as array).
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String TAG = "FirebaseStandIn";

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /** The location at a relative path ("a" or "a/b") below this one. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(segments(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new key that sorts after every key made before it; nothing is written. */
    public DatabaseReference push() {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(nextPushId());
        return new DatabaseReference(database, childPath);
    }

    /** The last key of this location's path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Replaces the data here with the value; null (or an empty map) removes it. */
    public Task<Void> setValue(Object value) {
        return write("PUT", toJson(value));
    }

    /**
     * Writes each entry at its relative path below here (keys may be paths like "a/b"), leaving
     * other children as they are; a null value removes that child.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        JsonObject body = new JsonObject();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> keys = segments(entry.getKey());
            StringBuilder relative = new StringBuilder();
            for (String key : keys) {
                relative.append(relative.length() == 0 ? "" : "/").append(key);
            }
            body.add(relative.toString(), toJson(entry.getValue()));
        }
        return write("PATCH", body);
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(database.getName().replaceAll("/+$", ""));
        for (String key : path) {
            url.append('/').append(key);
        }
        return url.toString();
    }

    private Task<Void> write(String method, JsonElement body) {
        try {
            StandInConnection.write(method, path, body);
        } catch (IOException e) {
            // Firebase never throws on a failed write; it reports it through the returned task.
            Log.e(TAG, method + " " + this + " failed", e);
            return Tasks.forException(e);
        }
        StandInConnection.changed(path);
        return Tasks.forResult(null);
    }

    // ---- values to JSON, as Firebase stores them ----

    /** The app writes maps, lists, strings, numbers and booleans. */
    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add((String) entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return new JsonPrimitive(value.toString());
    }

    // ---- push keys ----

    private static long lastPushTime;

    /** "-" and the time in milliseconds, made unique: later keys sort after earlier ones as plain strings. */
    private static synchronized String nextPushId() {
        lastPushTime = Math.max(lastPushTime + 1, System.currentTimeMillis());
        return "-" + lastPushTime;
    }
}
