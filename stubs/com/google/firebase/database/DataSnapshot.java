/*
 * Stand-in for the Firebase Realtime Database client's DataSnapshot: the value at a path when it
 * was read, null where nothing is stored.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
