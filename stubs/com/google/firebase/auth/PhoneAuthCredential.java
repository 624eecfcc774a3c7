package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the code the user
 * typed, made by PhoneAuthProvider.getCredential and checked by FirebaseAuth.signInWithCredential.
 */
public class PhoneAuthCredential {

    final String verificationId;

    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
