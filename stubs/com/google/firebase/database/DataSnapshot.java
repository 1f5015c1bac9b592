// Stand-in for a Firebase Realtime Database snapshot: the value read at a path.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Objects come back as JSONObject here, not the Map that Firebase returns.
     */
    public Object getValue() {
        return value;
    }
}
