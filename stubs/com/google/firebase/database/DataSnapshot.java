// Replacement, in this project, for the Firebase Realtime Database client: an unchanging view of a location's data as it
// was when the event was made (MemoryTree keeps values as String, Long, Double, Boolean or maps of those).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String childPath) {
        Object n = node;
        for (String key : MemoryTree.join("", childPath).split("/")) {
            n = n instanceof Map ? ((Map<?, ?>) n).get(key) : null;
        }
        return new DataSnapshot(ref.child(childPath), n);
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String childPath) {
        return child(childPath).exists();
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** The children in the location's order: by key, or by the ordering child's value for an ordered query. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** String, Long, Double, Boolean, a Map of those, or null when there is nothing here. */
    public Object getValue() {
        // Children always come back as a Map, even with integer keys. Firebase gives a List when
        // the keys look like array indexes.
        return MemoryTree.plain(node);
    }

    /** The data as the given class: a scalar converted, or a bean filled through its no-arg constructor. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) MemoryTree.convert(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
