// Replacement, in this project, for the Firebase Realtime Database client: a location, optionally ordered by a child's
// value and started at a value, read and watched through listeners called on the main looper (see MemoryTree).
package com.google.firebase.database;

public class Query {

    final String path;
    final String orderBy;
    final String startAt;

    Query(String path, String orderBy, String startAt) {
        this.path = path;
        this.orderBy = orderBy;
        this.startAt = startAt;
    }

    /**
     * Repeated orderByChild or startAt calls just replace the value here; Firebase throws on them.
     */
    public Query orderByChild(String childKey) {
        return new Query(path, childKey, startAt);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, value);
    }

    /** onDataChange once, later on the main looper, with the data as it is now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.listen(this, listener, true);
    }

    /** onDataChange now (later on the main looper) and after each change under this location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.listen(this, listener, false);
        return listener;
    }

    /** onChildAdded for each child there now, then child events for each change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryTree.listen(this, listener, false);
        return listener;
    }

    /** Stops the listener wherever it was added at this location, with or without ordering. */
    public void removeEventListener(ChildEventListener listener) {
        MemoryTree.remove(path, listener);
    }
}
