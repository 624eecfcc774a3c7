/*
 * Signs the user in by phone number with Firebase phone authentication and links that number to a
 * record under the "users" node. The number is built from a SIM-derived dialing prefix plus the
 * typed digits. It is saved as USER_MOBILE and passed to verifyPhoneNumber from either the Next
 * button or the keyboard's Done key. mCallbacks then takes over: onCodeSent hands the verification
 * id and resend token to MyApplication and opens OtpActivity. onVerificationCompleted signs in
 * directly, finds or creates the user record, stores USER_ID and opens HomeActivity. The
 * MY_TEXT_BACK_DATA preferences carry the number and ids between these steps.
 */
package com.melvatia.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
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

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private EditText mPhoneNumberField;
    private TextView tvCountryCode;
    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private ImageView ivNext;
    /**
     * Every user record, rebuilt from a fresh read on each successful auto-verification so the
     * typed number can be looked up.
     */
    private List<UsersM> usersMS = new ArrayList<>();
    private DatabaseReference databaseUsers;
    /**
     * Dialing prefix with a leading "+". It stays empty until the phone-state permission path runs
     * GetCountryZipCode, so a number entered before that is sent with no prefix.
     */
    private String countryCode = "";
    private String mVerificationId = "";
    /**
     * Set when the number matches an existing record; it keeps the new-user branch from also
     * running after the loop.
     */
    private boolean isOldUser = false;
    /**
     * True from the call to verifyPhoneNumber until onVerificationCompleted or
     * onVerificationFailed; onStart reads it to start verification again.
     */
    private boolean mVerificationInProgress = false;
    private LinearLayout rel_main;
    private NestedScrollView nsScrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        databaseUsers = FirebaseDatabase.getInstance().getReference("users");

        Utils.checkPermission(this);

        init();
    }

    private void init() {
        mAuth = FirebaseAuth.getInstance();
        usersMS.clear();

        mPhoneNumberField = (EditText) findViewById(R.id.etNumber);
        ivNext = (ImageView) findViewById(R.id.ivNext);
        tvCountryCode = (TextView) findViewById(R.id.tvCountryCode);
        rel_main = (LinearLayout) findViewById(R.id.rel_main);
        nsScrollView = (NestedScrollView) findViewById(R.id.nsScrollView);
        ivNext.setOnClickListener(this);

        // Tapping the background hides the soft keyboard; any error there is only logged.
        rel_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    setRlHideKeyBoard();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Hide Keyboard Error: " + e.getMessage());
                }
            }
        });

        mPhoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The Enter key or IME Done triggers the same steps as the Next button, but
                // without the network check. Returning false leaves the event unconsumed, so the
                // keyboard's default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (!validatePhoneNumber()) {
                        return false;
                    }
                    Utils.showTransparentDialog(LoginActivity.this);

                    // USER_MOBILE must be saved before verification starts, because
                    // onVerificationCompleted reads it back to match the user record.
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                    editor.putString("USER_MOBILE", countryCode + mPhoneNumberField.getText().toString());
                    editor.apply();

                    startPhoneNumberVerification(countryCode + mPhoneNumberField.getText().toString());
                }
                return false;
            }
        });

        // check READ_PHONE_STATE permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            // Reached when READ_SMS or READ_PHONE_STATE is already granted. GetCountryZipCode
            // returns an empty string for an unknown SIM country, which leaves just "+".
            countryCode = "+" + GetCountryZipCode();
            tvCountryCode.setText(countryCode);

        } else {

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                Log.v("TAG", "Permission is revoked");
                // Request code 2 is the one onRequestPermissionsResult handles to fill in the
                // prefix once the user answers.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 2);
            }


        }

        // Callbacks passed to verifyPhoneNumber. Each outcome hides the progress dialog that was
        // shown before verification started.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);
                mVerificationInProgress = false;
                Utils.hideTransparentProgressDialog();

                SharedPreferences preferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
                // The number saved when verification began; it is the key used to find an existing
                // user.
                final String mobileNo = preferences.getString("USER_MOBILE", null);

                // The auto-verified credential signs the user in; only then is the user looked up.
                mAuth.signInWithCredential(credential).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Snackbar.make(findViewById(android.R.id.content), task.getException().getMessage(),
                                    Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // Reads the whole users node once and scans it in memory, since records
                        // are stored under their id rather than under the number.
                        databaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                usersMS.clear();

                                for (DataSnapshot userSnap : snapshot.getChildren()) {
                                    UsersM usersM = userSnap.getValue(UsersM.class);
                                    usersMS.add(usersM);
                                }

                                for (UsersM users : usersMS) {
                                    String existingmobileNo = users.getUserMobile();
                                    // The match is by exact string, so the stored number needs the
                                    // same prefix and digits as the one built now; "+4420..." does
                                    // not match "4420...".
                                    if (existingmobileNo.equals(mobileNo)) {

                                        String userId = users.getUserId();
                                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                                        // A returning user gets every local setting reset: call,
                                        // text and Facebook flags off, TIME_DURATION "15", a
                                        // placeholder INITIAL_TIME, and both message-created flags
                                        // false.
                                        editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                                        editor.putBoolean("IS_SETTINGS_CALL_ON", false);
                                        editor.putBoolean("IS_SETTINGS_TEXT_ON", false);
                                        editor.putBoolean("IS_SETTINGS_FB_ON", false);
                                        editor.putString("USER_ID", userId);
                                        editor.putString("TIME_DURATION", "15");
                                        editor.putString("INITIAL_TIME", "1970-01-01 01:01:01");
                                        editor.putBoolean("IS_GENERAL_MESSAGE_CREATED", false);
                                        editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
                                        editor.apply();

                                        // Rewrites the user record with only id and number,
                                        // replacing whatever else that node held.
                                        FirebaseDatabase.getInstance().getReference("users").child(userId).setValue(new UsersM(userId, existingmobileNo));

                                        isOldUser = true;
                                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                        break;
                                    }
                                }
                                if (!isOldUser) {
                                    // A new user gets a push key as id. Only the verification flag
                                    // and USER_ID are saved locally, so the other settings keys
                                    // written for returning users stay unset.
                                    String id = databaseUsers.push().getKey();

                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                                    editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                                    editor.putString("USER_ID", id);
                                    editor.apply();

                                    UsersM users = new UsersM(id, mobileNo);
                                    databaseUsers.child(id).setValue(users);

                                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                Snackbar.make(findViewById(android.R.id.content), error.getMessage(),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                mVerificationInProgress = false;

                // An invalid number marks the input field; quota errors and any other failure show
                // a snackbar instead. Every branch hides the progress dialog.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    Utils.hideTransparentProgressDialog();
                    mPhoneNumberField.setError(getString(R.string.invalid_phone_number));
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Utils.hideTransparentProgressDialog();
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    Utils.hideTransparentProgressDialog();
                    Snackbar.make(findViewById(android.R.id.content), e.getMessage(),
                            Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);

                // The id and token go onto MyApplication because this activity finishes right
                // after starting OtpActivity.
                mVerificationId = verificationId;
                mResendToken = token;
                MyApplication.getInstance().setmResendToken(mResendToken);
                MyApplication.getInstance().setVerificationId(mVerificationId);

                Utils.hideTransparentProgressDialog();

                Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                startActivity(intent);
                finish();
            }
        };

    }

    /**
     * Looks up the SIM country's dialing code in R.array.CountryCodes, reading each entry as
     * "code,ISO". It returns an empty string when no TelephonyManager is available or no entry
     * matches. For example, a SIM ISO of "us" with an entry "1,US" gives "1".
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            CountryID = manager.getSimCountryIso().toUpperCase();
        }

        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            String[] codeAndIso = entry.split(",");
            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * Hides the keyboard attached to the phone field's window; a missing input manager is skipped.
     */
    private void setRlHideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(mPhoneNumberField.getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts verification again when the activity comes back to the foreground while a request
        // was pending, as long as the field is still non-empty. On a first start the flag is false
        // and nothing happens.
        if (mVerificationInProgress && validatePhoneNumber()) {
            startPhoneNumberVerification(countryCode + mPhoneNumberField.getText().toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the READ_PHONE_STATE request from init. On grant the prefix is computed as
            // in init; on denial a toast is shown and the prefix stays empty. Other request codes
            // are ignored.
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    countryCode = "+" + GetCountryZipCode();
                    tvCountryCode.setText(countryCode);

                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    private void startPhoneNumberVerification(String phoneNumber) {

        // Uses a 60-second timeout. Passing this activity binds the callbacks to its lifecycle,
        // and the outcome arrives through mCallbacks.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
        // Set after the call so that onStart can retry if the activity is stopped before an
        // outcome arrives.
        mVerificationInProgress = true;
    }

    /**
     * Rejects only empty input, marking the field and hiding any progress dialog. Any non-empty
     * text passes, and its format is left to Firebase, which reports problems through
     * onVerificationFailed.
     */
    private boolean validatePhoneNumber() {
        if (TextUtils.isEmpty(mPhoneNumberField.getText().toString())) {
            Utils.hideTransparentProgressDialog();
            mPhoneNumberField.setError(getString(R.string.invalid_phone_number));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivNext) {
            // Network availability is checked first; when offline, only a toast is shown, and no
            // number is saved or sent.
            if (Utils.isNetworkAvailable(this)) {
                if (!validatePhoneNumber()) {
                    return;
                }
                Utils.showTransparentDialog(LoginActivity.this);

                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                // Saves the full number before verification starts so onVerificationCompleted can
                // match it against user records.
                editor.putString("USER_MOBILE", countryCode + mPhoneNumberField.getText().toString());
                editor.apply();

                startPhoneNumberVerification(countryCode + mPhoneNumberField.getText().toString());

            } else {
                Toast.makeText(this, getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
    }
}
