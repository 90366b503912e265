// Stand-in for com.google.firebase.database.Query (firebase-database, which is not served here):
// a location plus an optional ordering. The stand-in fetches the location's children from the
// stand-in server and applies the ordering on this side.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {

    final FirebaseDatabase database;
    /** The location's path from the root, one element per key. */
    final List<String> path;
    /** The child path the children are ordered by; null for key order. */
    final String orderByChild;

    Query(FirebaseDatabase database, List<String> path, String orderByChild) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
        this.orderByChild = orderByChild;
    }

    /** The same location with its children ordered by the value at the given child path. */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path);
    }

    /**
     * Raises onDataChange on the main thread with the current data now, and again after every
     * write through the stand-in that changes it; returns the listener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        StandInConnection.listen(path, orderByChild, listener, false);
        return listener;
    }

    /** Stops raising events for the listener at this location; events already posted for it are dropped. */
    public void removeEventListener(ValueEventListener listener) {
        StandInConnection.unlisten(path, listener);
    }

    /** Raises onDataChange on the main thread with the current data, once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        StandInConnection.listen(path, orderByChild, listener, true);
    }

    /**
     * Firebase keeps a kept-synced location cached even with no listener. The stand-in reads the
     * server on every listen, so the data is always current and there is no cache to keep.
     */
    public void keepSynced(boolean keepSynced) {
    }

    /** A path string split into keys; empty parts ("a//b", leading or trailing "/") are dropped. */
    static List<String> segments(String pathString) {
        List<String> segments = new ArrayList<>();
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            segments.add(part);
        }
        return segments;
    }
}
