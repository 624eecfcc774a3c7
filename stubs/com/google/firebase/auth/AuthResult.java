package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthResult: the result of a successful sign-in.
 */
public class AuthResult {

    private FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
