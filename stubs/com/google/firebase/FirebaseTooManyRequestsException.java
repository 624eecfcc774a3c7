package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseTooManyRequestsException (SMS quota exceeded). The phone sign-in
 * stand-in has no quota, so nothing throws it; the app only tests for it with instanceof.
 */
public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
