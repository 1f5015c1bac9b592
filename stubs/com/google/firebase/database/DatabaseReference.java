// Stand-in for a Firebase Realtime Database reference: reads the value at its path from the stand-in's JSON file
// and hands it to the listener on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        try {
            // The file is read on the calling thread, whereas Firebase loads in the background.
            Object value = new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("firebase.data", "stubs/firebase.json")))));
            for (String key : path.substring(1).split("/")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            DataSnapshot snapshot = new DataSnapshot(value);
            mainThread.post(() -> listener.onDataChange(snapshot));
        } catch (IOException | JSONException e) {
            DatabaseError error = new DatabaseError();
            mainThread.post(() -> listener.onCancelled(error));
        }
    }
}
