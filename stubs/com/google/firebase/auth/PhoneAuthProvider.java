package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase Auth's PhoneAuthProvider. No SMS is sent: the code is written to the log
 * (tag "PhoneAuthProvider", "SMS to <number>: your verification code is <code>"), where the user
 * reads it. Codes are kept per verification id for the life of the process.
 */
public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    static String sentCode(String verificationId) {
        return codes.get(verificationId);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * A "+" and 7 to 15 digits gets a fresh 6-digit code under a new verification id, a resend
     * too; an invalid number fails through onVerificationFailed.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{7,15}")) {
            final FirebaseException e = new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect: " + phoneNumber);
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(e);
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(verificationId, code);
        Log.i(TAG, "SMS to " + phoneNumber + ": your verification code is " + code);
        final ForceResendingToken newToken = new ForceResendingToken();
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, newToken);
            }
        });
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /**
     * Names the request a resend belongs to.
     */
    public static class ForceResendingToken {
    }
}
