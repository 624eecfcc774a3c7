package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FirebaseUser: the signed-in user. The app only holds it, so it has
 * no members.
 */
public class FirebaseUser {
}
