package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: phone sign-in checked against the codes that
 * PhoneAuthProvider "sent". No server is involved and no signed-in user is kept, as the app never
 * reads one back.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The returned task is already complete; its listeners still run on the main thread. It
     * succeeds only for the code last sent under the credential's verification id.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String sent = PhoneAuthProvider.sentCode(credential.verificationId);
        if (sent != null && sent.equals(credential.code)) {
            source.setResult(new AuthResult(new FirebaseUser()));
        } else {
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid for this verification id."));
        }
        return source.getTask();
    }

    public void signOut() {
    }
}
