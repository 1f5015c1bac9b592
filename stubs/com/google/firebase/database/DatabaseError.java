// Stand-in for a Firebase Realtime Database error: the stand-in's data could not be read.
package com.google.firebase.database;

/**
 * Unlike Firebase's DatabaseError, this has no code, message or toException().
 */
public class DatabaseError {
}
