package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseException: the base of the errors the sign-in stand-ins report.
 */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
