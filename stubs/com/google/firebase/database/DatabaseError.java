/*
 * Stand-in for the Firebase Realtime Database client's DatabaseError. The in-process database
 * never fails, so none is made; the app only reads the message.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
