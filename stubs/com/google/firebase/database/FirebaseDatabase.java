// Replacement, in this project, for the Firebase Realtime Database client, whose server can't be had: every reference
// names one tree held in memory for the running process (MemoryTree). The host of a URL is ignored; only its path counts.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** "https://host//users/x" names the path users/x; empty segments are ignored. */
    public DatabaseReference getReferenceFromUrl(String url) {
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        int slash = rest.indexOf('/');
        return new DatabaseReference(slash < 0 ? "" : MemoryTree.join("", rest.substring(slash)));
    }
}
