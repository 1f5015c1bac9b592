// Stand-in for the Firebase Realtime Database, whose SDK no registry here serves: its tree is read from the JSON
// file named by the system property firebase.data (stubs/firebase.json by default).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * This needs no FirebaseApp, whereas Firebase throws if none has been initialized.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
