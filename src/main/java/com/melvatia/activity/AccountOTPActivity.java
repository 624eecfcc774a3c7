/*
 * Checks the one-time code sent to a user's new mobile number and, once Firebase phone sign-in
 * succeeds, moves the user's stored record to that number. The code comes from the pin view
 * through the Done button or the keyboard's Enter or Done action. It is checked for length, then
 * turned into a credential with the verification id kept in MyApplication. A successful sign-in
 * reads every user once, finds the one whose id is saved in shared preferences, writes the new
 * number to both preferences and the users node, and opens the home screen. A 60-second countdown
 * keeps Resend hidden until it ends.
 */
package com.melvatia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chaos.view.PinView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.UsersM;
import com.melvatia.R;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccountOTPActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "OtpActivity";

    private PinView pinView;
    private TextView tvDone;
    private ImageView ivBack;
    private TextView tvResend;
    private TextView tvTimer;
    private TextView tvGetCode;

    /**
     * Set in init, which must run before any code is checked, because
     * signInWithPhoneAuthCredential uses it.
     */
    private FirebaseAuth mAuth;

    /**
     * Built in init and passed to each resend request; of its three callbacks only onCodeSent
     * changes any state.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Filled from MyApplication right before each resend and handed to that request.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    /**
     * Points at the users node; set in onCreate, before any sign-in listener can read it.
     */
    private DatabaseReference databaseUsers;
    /**
     * Holds the countdown that setOtpTimer starts; onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp);

        // Made before init and the timer, so every later read of the users node goes through this
        // reference.
        databaseUsers = FirebaseDatabase.getInstance().getReference("users");

        init();

        // Counting starts as soon as the screen opens, so Resend stays hidden for the first
        // minute.
        setOtpTimer();
    }

    /**
     * Finds the views and wires the click, keyboard and resend callbacks; it reads no data.
     */
    private void init() {
        mAuth = FirebaseAuth.getInstance();

        usersMS = new ArrayList<>();

        tvDone = findViewById(R.id.tvDone);
        ivBack = findViewById(R.id.ivBack);
        pinView = findViewById(R.id.pinView);

        tvTimer = findViewById(R.id.tvTimer);
        tvResend = findViewById(R.id.tvResend);
        tvGetCode = findViewById(R.id.tvGetCode);

        pinView.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        tvResend.setOnClickListener(this);

        // Tapping the pin view opens the soft keyboard on it.
        pinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        pinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key or the keyboard's Done action submits the code. For editor
                // actions the event can be null, so it is checked before its key code is read.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    Log.i(TAG, "Enter pressed");
                    String enteredOtp = pinView.getText().toString();
                    // Entries shorter than six characters are rejected here without asking
                    // Firebase; a five-digit entry only shows the toast.
                    if (enteredOtp.length() < 6) {
                        Toast.makeText(AccountOTPActivity.this, getString(R.string.please_eneter_valid_otp), Toast.LENGTH_LONG).show();
                    } else {
                        Utils.showTransparentDialog(AccountOTPActivity.this);
                        tvTimer.setVisibility(View.INVISIBLE);
                        // Reads the id stored by the latest code request, so after a resend it is
                        // the new id.
                        String verificationId = MyApplication.getInstance().getVerificationId();
                        verifyPhoneNumberWithCode(verificationId, enteredOtp);
                    }

                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });

        // A resend's new id and token are kept in MyApplication, where the code check reads them.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                MyApplication.getInstance().setmResendToken(token);
                MyApplication.getInstance().setVerificationId(verificationId);
            }
        };
    }

    private void setOtpTimer() {
        // Sixty seconds, ticking once per second.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division gives whole seconds: 45,800 ms left shows as 45.
                tvTimer.setText(getString(R.string.seconds_remaining) + millisUntilFinished / 1000);
                // Resend is hidden on every tick, so restarting the timer right after a resend
                // hides it again at the first tick.
                tvResend.setVisibility(View.GONE);
                tvGetCode.setVisibility(View.GONE);
            }

            // When time runs out, Resend and the get-code prompt appear and the timer shows the
            // done text.
            public void onFinish() {
                tvTimer.setText(getString(R.string.done));
                tvResend.setVisibility(View.VISIBLE);
                tvGetCode.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep updating this finished screen.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back only closes this screen; nothing is saved.
            case R.id.ivBack:
                finish();
                break;
            case R.id.pinView:
                pinView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
                pinView.setLineColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
                pinView.setLineColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
                break;
            case R.id.tvResend:
                // Resend goes to the new number the code was asked for, with the token kept in
                // MyApplication. The timer then restarts to hide Resend again.
                String savedMobile = MyApplication.getInstance().getAccountChangeMobileNo();
                mResendToken = MyApplication.getInstance().getmResendToken();
                resendVerificationCode(savedMobile, mResendToken);
                setOtpTimer();
                break;
            case R.id.tvDone:
                // Same six-character check as the keyboard handler, so both paths reject short
                // codes in the same way.
                if (pinView.getText().toString().length() < 6) {
                    Toast.makeText(this, getString(R.string.please_eneter_valid_otp), Toast.LENGTH_LONG).show();
                } else {
                    // The progress dialog stays up until the sign-in result or the null-id path
                    // hides it.
                    Utils.showTransparentDialog(this);
                    // The timer is hidden while verifying; it is shown again only after a failed
                    // sign-in.
                    tvTimer.setVisibility(View.INVISIBLE);
                    verifyPhoneNumberWithCode(MyApplication.getInstance().getVerificationId(), pinView.getText().toString());
                }
                break;
        }
    }

    /**
     * Runs the Firebase sign-in with the listener tied to this activity. The result decides
     * whether the user's number is moved or an error is shown.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInWithCredential:success");

                    FirebaseUser user = task.getResult().getUser();
                    // The dialog closes as soon as sign-in succeeds, before the user list is read.
                    Utils.hideTransparentProgressDialog();

                    SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
                    String mobielNum = sharedPreferences.getString("USER_MOBILE", null);
                    // The saved id decides which user record gets the new number.
                    String userId = sharedPreferences.getString("USER_ID", "");

                    // The number the code was sent to, which is also the one resends use.
                    String newMobileNum = MyApplication.getInstance().getAccountChangeMobileNo();

                    // A single read of the whole users node; the listener is not kept for later
                    // changes.
                    databaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Cleared first so users from an earlier read are not kept.
                            usersMS.clear();
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                UsersM users = postSnapshot.getValue(UsersM.class);
                                usersMS.add(users);
                            }

                            // Matches on id alone. If no record has the saved id, nothing is
                            // written and this screen stays open.
                            for (UsersM usersM: usersMS){
                                String myMobileNum = usersM.getUserMobile();
                                String id = usersM.getUserId();

                                if (userId.equals(id)) {
                                    SharedPreferences sharedPreferences = getApplicationContext()
                                            .getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Overwrites the stored flag, id and number, so the app reads
                                    // the new number from preferences from now on.
                                    editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                                    editor.putString("USER_ID", id);
                                    editor.putString("USER_MOBILE", newMobileNum);
                                    editor.apply();

                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                    DatabaseReference myRef = database.getReference("users");
                                    // Replaces the whole record under the user's id with that id
                                    // and the new number.
                                    myRef.child(id).setValue(new UsersM(id, newMobileNum));

                                    Intent intent = new Intent(AccountOTPActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    // The screen closes once home opens, and the break stops the
                                    // scan at the first matching id.
                                    finish();
                                    break;
                                }
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // A cancelled read only shows the error; preferences and the database
                            // are left unchanged.
                            Toast.makeText(AccountOTPActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                    // Only invalid-code failures clear the pin and refocus it; every failure hides the
                    // progress dialog, shows why and restores the timer.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        Utils.hideTransparentProgressDialog();
                        pinView.setText("");
                        pinView.requestFocus();
                        Toast.makeText(AccountOTPActivity.this, getString(R.string.please_eneter_valid_otp), Toast.LENGTH_LONG).show();
                        tvTimer.setVisibility(View.VISIBLE);
                    } else {
                        Utils.hideTransparentProgressDialog();
                        Toast.makeText(AccountOTPActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        tvTimer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * One UsersM per child of the users node, rebuilt on each read after sign-in.
     */
    List<UsersM> usersMS = new ArrayList<>();

    /**
     * Requests a fresh code for the number using the saved resend token. The new id arrives later
     * through onCodeSent in mCallbacks.
     */
    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                0,
                TimeUnit.SECONDS,
                this,
                mCallbacks,
                token);
    }

    /**
     * Builds a credential from the id and the typed code, then signs in with it. A null id cannot
     * form a credential, so the entry is cleared and the user is asked again with the invalid-code
     * message.
     */
    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        if (verificationId != null) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId , code);
            signInWithPhoneAuthCredential(credential);
        } else {
            Toast.makeText(this, getString(R.string.please_eneter_valid_otp), Toast.LENGTH_LONG).show();
            Utils.hideTransparentProgressDialog();
            pinView.setText("");
            pinView.requestFocus();
        }

    }
}
