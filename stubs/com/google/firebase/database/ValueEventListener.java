package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the whole value at a path,
 * on the main thread, once for a single-value listener and after every change for a value listener.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
