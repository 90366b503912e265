// Stand-in for com.google.firebase.database.DatabaseError (firebase-database, which is not served
// here). Handed to ValueEventListener.onCancelled when the stand-in server refuses or cannot be
// reached for a listener's read.
package com.google.firebase.database;

public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;
    public static final int NETWORK_ERROR = -24;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /** An HTTP status other than 200 from the server: 401 and 403 are Firebase's permission denial. */
    static DatabaseError fromStatus(int status, String body) {
        if (status == 401 || status == 403) {
            return new DatabaseError(PERMISSION_DENIED, "Permission denied", body);
        }
        return new DatabaseError(UNKNOWN_ERROR, "An unknown error occurred (HTTP " + status + ")", body);
    }

    static DatabaseError fromException(Exception e) {
        return new DatabaseError(NETWORK_ERROR, "The operation could not be performed due to a network error", String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + (details == null ? "" : " (" + details + ")");
    }
}
