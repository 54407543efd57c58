// Replacement, in this project, for the Firebase Realtime Database client: an error given to listeners. The in-memory
// tree (MemoryTree) refuses nothing, so it hands out none; the callers' error paths keep their type.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
