// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, which is not
// served here). The data lives in the stand-in server's JSON tree at the address in the JVM
// system property yellowcard.standin; the database URL given to getInstance only names the
// instance. resetForTests() lets tests start each test with no instances and no listeners.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /** The database of the default FirebaseApp, named by its database URL. */
    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance().getOptions().getDatabaseUrl());
    }

    /** The one instance for this database URL. */
    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = instances.get(url);
        if (database == null) {
            database = new FirebaseDatabase(url);
            instances.put(url, database);
        }
        return database;
    }

    /** The stand-in keeps no disk cache (every read goes to the server), so there is nothing to switch. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    /** The location at a path from the root ("a" or "a/b"; "" is the root). */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<>(Query.segments(path)));
    }

    /** Drops every instance and every listener, so the next test starts as a fresh process would. */
    public static synchronized void resetForTests() {
        instances.clear();
        StandInConnection.dropAllListeners();
    }

    String getName() {
        return url;
    }
}
