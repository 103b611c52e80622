// Stand-in of Firebase's DatabaseError, for running under Robolectric. The in-memory database
// stand-in never cancels a read, so nothing makes one; it exists for onCancelled's signature.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
