// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, which is not served
// here): an unchanging copy of the data at one location, read from the stand-in server's JSON
// tree. Values come out as Firebase gives them: objects as Map, arrays as List, whole numbers as
// Long, other numbers as Double, and Boolean and String; children come in Firebase's order.
package com.google.firebase.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final JsonElement value;
    /** The child path the query that made this snapshot orders by; null orders the children by key. */
    private final String orderByChild;

    DataSnapshot(String key, JsonElement value, String orderByChild) {
        this.key = key;
        this.value = value == null ? JsonNull.INSTANCE : value;
        this.orderByChild = orderByChild;
    }

    /** The last part of this location's path; null for the root. */
    public String getKey() {
        return key;
    }

    /** The snapshot at a relative path ("a" or "a/b"); its value is null when nothing is there. */
    public DataSnapshot child(String path) {
        List<String> segments = Query.segments(path);
        JsonElement node = value;
        for (String segment : segments) {
            node = childOf(node, segment);
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node, null);
    }

    /**
     * The direct children, in the query's order (by the value of its child path, then by key) or,
     * without an ordering, by key: keys that are 32-bit integers first, numerically, then the rest
     * in string order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    children.add(new DataSnapshot(entry.getKey(), entry.getValue(), null));
                }
            }
        } else if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i).isJsonNull()) {
                    children.add(new DataSnapshot(String.valueOf(i), array.get(i), null));
                }
            }
        }
        if (orderByChild == null) {
            Collections.sort(children, BY_KEY);
        } else {
            final List<String> by = Query.segments(orderByChild);
            Collections.sort(children, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    int order = compareValues(a.valueAt(by), b.valueAt(by));
                    return order != 0 ? order : BY_KEY.compare(a, b);
                }
            });
        }
        return children;
    }

    /** The value as Firebase returns it; null when nothing is here. */
    public Object getValue() {
        return toJava(value);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }

    private JsonElement valueAt(List<String> path) {
        JsonElement node = value;
        for (String segment : path) {
            node = childOf(node, segment);
        }
        return node;
    }

    private static JsonElement childOf(JsonElement node, String segment) {
        if (node.isJsonObject()) {
            JsonElement child = node.getAsJsonObject().get(segment);
            return child == null ? JsonNull.INSTANCE : child;
        }
        if (node.isJsonArray()) {
            Integer index = integerKey(segment);
            JsonArray array = node.getAsJsonArray();
            if (index != null && index >= 0 && index < array.size()) {
                return array.get(index);
            }
        }
        return JsonNull.INSTANCE;
    }

    private static Object toJava(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    map.put(entry.getKey(), toJava(entry.getValue()));
                }
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }

    private static final Comparator<DataSnapshot> BY_KEY = new Comparator<DataSnapshot>() {
        @Override
        public int compare(DataSnapshot a, DataSnapshot b) {
            return compareKeys(a.key, b.key);
        }
    };

    private static int compareKeys(String a, String b) {
        Integer ia = integerKey(a);
        Integer ib = integerKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /** The key as a number when it is a 32-bit integer written plainly ("7", "-3"; not "07"). */
    private static Integer integerKey(String key) {
        if (key == null || !key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n < Integer.MIN_VALUE || n > Integer.MAX_VALUE ? null : (int) n;
    }

    /** Firebase's order of child values: none, false, true, numbers, strings, then objects. */
    private static int compareValues(JsonElement a, JsonElement b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (rank(a) == 3) {
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
        }
        if (rank(a) == 4) {
            return a.getAsString().compareTo(b.getAsString());
        }
        return 0;
    }

    private static int rank(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return 0;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? 2 : 1;
            }
            return primitive.isNumber() ? 3 : 4;
        }
        return 5;
    }
}
