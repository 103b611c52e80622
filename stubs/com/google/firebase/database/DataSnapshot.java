// Stand-in of Firebase's DataSnapshot, for running under Robolectric: the key and a private copy
// of the value at a node of the FirebaseDatabase stand-in when the event was raised.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** A HashMap (or ArrayList) for a node with children, Long, Double, String, Boolean, or null. */
    public Object getValue() {
        return FirebaseDatabase.export(node);
    }

    /** The value when it already is of that class, else null (no mapping onto classes). */
    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        return valueType.isInstance(value) ? valueType.cast(value) : null;
    }
}
