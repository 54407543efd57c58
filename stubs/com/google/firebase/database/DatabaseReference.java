// Replacement, in this project, for the Firebase Realtime Database client: a location in the in-memory tree (MemoryTree).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(MemoryTree.join(path, childPath));
    }

    /** A child under a new key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(MemoryTree.pushKey());
    }

    /** Stores the value here (null removes it); listeners hear of the change on the main looper. */
    public Task<Void> setValue(Object value) {
        MemoryTree.set(path, value);
        // The task is already complete here. In Firebase, the task finishes when the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        MemoryTree.set(path, value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** The last segment of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
