package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DatabaseError. The in-process database never refuses
 * a read, so no listener is ever cancelled; the class only carries the message callers log.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
