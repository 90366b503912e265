// Stand-in for com.google.firebase.database.ValueEventListener (firebase-database, which is not
// served here). Same two callbacks; the stand-in calls them on the main thread.
package com.google.firebase.database;

/**
 * Told the value at a location (or the children a query selects) when it is added and again after
 * each change to it.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
