// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, which is not
// served here): a location in the database. Writes go to the stand-in server's JSON tree at once
// (PUT for setValue, PATCH for updateChildren) and then the listeners that see the location are
// told; values are turned into JSON as Firebase does (Map as object, List as array, a plain
// object by its public getters and fields).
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String TAG = "FirebaseStandIn";

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /** The location at a relative path ("a" or "a/b") below this one. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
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
            return Tasks.forException(new DatabaseException("Write to the stand-in server failed: " + e.getMessage(), e));
        }
        StandInConnection.changed(path);
        return Tasks.forResult(null);
    }

    // ---- values to JSON, as Firebase stores them ----

    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                if (key.isEmpty() || key.matches(".*[/.#$\\[\\]].*")) {
                    throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                object.add(key, toJson(entry.getValue()));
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
        if (value instanceof Iterable) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (value instanceof Enum) {
            return new JsonPrimitive(((Enum<?>) value).name());
        }
        return beanToJson(value);
    }

    /** A plain object: its public getters (getX, isX) and public fields, by property name. */
    private static JsonObject beanToJson(Object bean) {
        JsonObject object = new JsonObject();
        try {
            for (Method method : bean.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                String property;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2) {
                    property = name.substring(2);
                } else {
                    continue;
                }
                object.add(propertyName(property), toJson(method.invoke(bean)));
            }
            for (Field field : bean.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || object.has(field.getName())) {
                    continue;
                }
                object.add(field.getName(), toJson(field.get(bean)));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object of class " + bean.getClass().getName(), e);
        }
        if (object.size() == 0) {
            throw new DatabaseException("No properties to serialize found on class " + bean.getClass().getName());
        }
        return object;
    }

    /** "FooBar" becomes "fooBar" and "URL" becomes "url": the leading capitals are lowered. */
    private static String propertyName(String withoutPrefix) {
        char[] chars = withoutPrefix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // ---- push keys ----

    /** Characters in ascending order, so later keys sort after earlier ones as plain strings. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    /**
     * 8 characters of the time in milliseconds, then 12 random ones; within the same millisecond
     * the random part of the previous key is counted up by one instead.
     */
    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameMillisecond = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameMillisecond) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(id);
    }
}
