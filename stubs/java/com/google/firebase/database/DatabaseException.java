// Stand-in for com.google.firebase.database.DatabaseException (firebase-database, which is not
// served here): what the database throws for a bad path, a value it cannot store, or a setting
// changed too late.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
