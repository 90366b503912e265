// Stand-in for com.google.firebase.database.DatabaseError (firebase-database, which is not served
// here). Handed to ValueEventListener.onCancelled when the stand-in server refuses or cannot be
// reached for a listener's read.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
