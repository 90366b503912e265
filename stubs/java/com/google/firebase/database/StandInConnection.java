// Part of the stand-in for firebase-database (not served here): the link to the stand-in server,
// which keeps the database as one JSON tree and answers Firebase's REST form
// (GET/PUT/PATCH <server>/firebase/<path>.json). The server's address is the JVM system
// property yellowcard.standin. This class also keeps the value listeners and calls them on the
// main thread: once with the current value when added and again after each write made through
// the stand-in that changes what they see.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInConnection {

    static final String PROPERTY = "yellowcard.standin";

    private StandInConnection() {
    }

    // ---- HTTP ----

    /** The value at path, JsonNull when there is none. */
    static JsonElement read(List<String> path) throws IOException {
        return JsonParser.parseString(exchange("GET", path, null));
    }

    /** PUT (replace) or PATCH (merge the given children) at path. */
    static void write(String method, List<String> path, JsonElement body) throws IOException {
        exchange(method, path, body);
    }

    private static String exchange(String method, List<String> path, JsonElement body) throws IOException {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new IOException("The system property " + PROPERTY + " (the stand-in server's address) is not set");
        }
        StringBuilder url = new StringBuilder(base.replaceAll("/+$", "")).append("/firebase");
        for (String segment : path) {
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        url.append(path.isEmpty() ? "/.json" : ".json");
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (method.equals("PATCH")) {
                // HttpURLConnection knows no PATCH; Firebase's REST API takes it as an override of POST.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(method);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : readAll(in);
            if (status != 200) {
                throw new IOException("HTTP " + status + ": " + text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- listeners ----

    private static final class Registration {
        final List<String> path;
        final String orderByChild;
        final ValueEventListener listener;
        /** A single-value listener: removed when its first event is raised. */
        final boolean once;
        /** The JSON text last handed to the listener; a new event is raised only when it changes. */
        String lastDelivered;

        Registration(List<String> path, String orderByChild, ValueEventListener listener, boolean once) {
            this.path = path;
            this.orderByChild = orderByChild;
            this.listener = listener;
            this.once = once;
        }
    }

    private static final List<Registration> registrations = new ArrayList<>();

    /** Registers the listener and raises its first event with the current value; a once listener hears only that. */
    static void listen(List<String> path, String orderByChild, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, orderByChild, listener, once);
        synchronized (registrations) {
            registrations.add(registration);
        }
        List<Registration> one = new ArrayList<>();
        one.add(registration);
        refresh(one, true);
    }

    /** Forgets the listener's registrations at the path. */
    static void unlisten(List<String> path, ValueEventListener listener) {
        synchronized (registrations) {
            registrations.removeIf(registration -> registration.path.equals(path) && registration.listener == listener);
        }
    }

    /** After a write at path: listeners at that path, above it or below it see the new data. */
    static void changed(List<String> path) {
        List<Registration> touched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                    touched.add(registration);
                }
            }
        }
        refresh(touched, false);
    }

    /** Forgets every listener; events already posted for them are dropped. */
    static void dropAllListeners() {
        synchronized (registrations) {
            registrations.clear();
        }
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static boolean isRegistered(Registration registration) {
        synchronized (registrations) {
            return registrations.contains(registration);
        }
    }

    private static void refresh(List<Registration> touched, boolean always) {
        // One read per distinct path, however many listeners sit on it.
        Map<List<String>, Object> reads = new HashMap<>();
        for (final Registration registration : touched) {
            Object result = reads.get(registration.path);
            if (result == null) {
                try {
                    result = read(registration.path);
                } catch (IOException e) {
                    result = new DatabaseError(e.getMessage());
                }
                reads.put(registration.path, result);
            }
            if (result instanceof DatabaseError) {
                // As in Firebase, a cancelled listener is removed and hears nothing more.
                final DatabaseError error = (DatabaseError) result;
                synchronized (registrations) {
                    registrations.remove(registration);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        registration.listener.onCancelled(error);
                    }
                });
                continue;
            }
            JsonElement value = (JsonElement) result;
            String text = value.toString();
            synchronized (registration) {
                if (!always && text.equals(registration.lastDelivered)) {
                    continue;
                }
                registration.lastDelivered = text;
            }
            String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
            final DataSnapshot snapshot = new DataSnapshot(key, value, registration.orderByChild);
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRegistered(registration)) {
                        if (registration.once) {
                            synchronized (registrations) {
                                registrations.remove(registration);
                            }
                        }
                        registration.listener.onDataChange(snapshot);
                    }
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
