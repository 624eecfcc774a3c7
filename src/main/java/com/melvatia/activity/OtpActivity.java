/*
 * Confirms a phone number with a six-digit SMS code through Firebase phone auth, then matches the
 * number against the "users" database node and opens HomeActivity. On creation it first reads the
 * device's phone contacts, normalises each number to a "+country" form, removes duplicates and
 * stores names and numbers as JSON in shared preferences, then wires the views and starts a
 * 60-second resend countdown. The verification id and resend token live in MyApplication: the
 * onCodeSent callback writes them, and the verify and resend paths read them. The Done button and
 * the keyboard's done action both go through verifyPhoneNumberWithCode, which runs after a
 * progress dialog is shown, and each outcome hides that dialog.
 */
package com.melvatia.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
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
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity implements View.OnClickListener {
  private static final String TAG = "OtpActivity";
  private FirebaseAuth mAuth;
  private TextView tvDone, tvTimer, tvResend, tvGetCode;
  private ImageView ivBack;
  private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
  private PinView pinView;
  private PhoneAuthProvider.ForceResendingToken mResendToken;
  private List<UsersM> usersMS = new ArrayList<>();
  private List<SelectContactM> contactList = new ArrayList<>();
  private DatabaseReference databaseUsers;
  /**
   * Set once a stored user with the same mobile number is found, so the new-user branch is
   * skipped; it is never reset.
   */
  private boolean isOldUser = false;
  /**
   * Per-row flag inside getContactList(): set when the raw number began with "+" and cleared again
   * once the plus has been put back.
   */
  private boolean countryCodeWasAdded;
  private CountDownTimer otpTimer;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_otp);
    databaseUsers = FirebaseDatabase.getInstance().getReference("users");
    contactList = new ArrayList<>();
    getContactList();
    init();
    // Must run after init(): the timer's callbacks update tvTimer, tvResend and tvGetCode, which
    // init() looks up.
    setOtpTimer();
  }

  // Initialization method
  private void init() {
    mAuth = FirebaseAuth.getInstance();
    usersMS = new ArrayList<>();
    tvDone = (TextView) findViewById(R.id.tvDone);
    ivBack = (ImageView) findViewById(R.id.ivBack);
    pinView = (PinView) findViewById(R.id.pinView);
    tvTimer = (TextView) findViewById(R.id.tvTimer);
    tvResend = (TextView) findViewById(R.id.tvResend);
    tvGetCode = (TextView) findViewById(R.id.tvGetCode);
    pinView.setOnClickListener(this);
    ivBack.setOnClickListener(this);
    tvDone.setOnClickListener(this);
    tvResend.setOnClickListener(this);
    pinView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
        }
      }
    });
    // Fires on a hardware Enter key or the IME done action; returning false lets the default
    // editor handling continue.
    pinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId
            == EditorInfo.IME_ACTION_DONE)) {
          Log.i(TAG, "Enter pressed");
          String otp = pinView.getText().toString();
          // Codes shorter than six characters are rejected here without contacting Firebase.
          if (otp.length() < 6) {
            Toast.makeText(OtpActivity.this, getString(R.string.please_eneter_valid_otp),
                Toast.LENGTH_LONG).show();
          } else {
            Utils.showTransparentDialog(OtpActivity.this);
            tvTimer.setVisibility(View.INVISIBLE);
            // May be null if no code id has been recorded in this process;
            // verifyPhoneNumberWithCode handles that case.
            String verificationId = MyApplication.getInstance().getVerificationId();
            verifyPhoneNumberWithCode(verificationId, otp);
          }
        }
        return false;
      }
    });
    // Callback method
    mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

      @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
        Log.d(TAG, "onVerificationCompleted:" + credential);
      }

      @Override public void onVerificationFailed(FirebaseException e) {
        Log.w(TAG, "onVerificationFailed", e);
      }

      @Override public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
        Log.d(TAG, "onCodeSent:" + verificationId);
        MyApplication.getInstance().setmResendToken(token);
        MyApplication.getInstance().setVerificationId(verificationId);
      }
    };
  }

  // To set otp timer
  private void setOtpTimer() {
    // 60-second countdown ticking each second. Resend and "get code" stay hidden until it
    // finishes. Each call starts a new timer, stopped when the screen is destroyed.
    otpTimer = new CountDownTimer(60000, 1000) {

      public void onTick(long millisUntilFinished) {
        // Integer division truncates, e.g. 59400 ms left shows 59.
        tvTimer.setText(getString(R.string.seconds_remaining) + millisUntilFinished / 1000);
        tvResend.setVisibility(View.GONE);
        tvGetCode.setVisibility(View.GONE);
      }

      public void onFinish() {
        tvTimer.setText(getString(R.string.done));
        tvResend.setVisibility(View.VISIBLE);
        tvGetCode.setVisibility(View.VISIBLE);

      }
    }.start();
  }

  @Override protected void onDestroy() {
    // Cancelled before super.onDestroy() so no further tick touches the views of a destroyed
    // screen; otpTimer is always assigned in onCreate.
    otpTimer.cancel();
    super.onDestroy();
  }

  // on click of listener
  @Override public void onClick(View view) {

    switch (view.getId()) {
      case R.id.ivBack:
        // Goes back by starting LoginActivity again and finishing this screen, rather than popping
        // the back stack.
        Intent intent = new Intent(OtpActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        break;
      case R.id.pinView:
        pinView.setTextColor(
            ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
        pinView.setLineColor(
            ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
        pinView.setLineColor(
            ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
        break;
      case R.id.tvDone:

        // Same check as the keyboard path, but a short code also makes the timer visible again.
        if (pinView.getText().toString().length() < 6) {
          Toast.makeText(this, getString(R.string.please_eneter_valid_otp), Toast.LENGTH_LONG)
              .show();
          tvTimer.setVisibility(View.VISIBLE);
        } else {
          Utils.showTransparentDialog(this);
          tvTimer.setVisibility(View.INVISIBLE);
          verifyPhoneNumberWithCode(MyApplication.getInstance().getVerificationId(),
              pinView.getText().toString());
        }
        break;
      case R.id.tvResend:
        SharedPreferences prefs =
            getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        // The number entered on the earlier screen is read from shared preferences; the id of the
        // new code arrives later through onCodeSent.
        String mobile = prefs.getString("USER_MOBILE", null);
        mResendToken = MyApplication.getInstance().getmResendToken();
        resendVerificationCode(mobile, mResendToken);
        // Restarts the 60-second countdown, which hides resend and "get code" again until it ends.
        setOtpTimer();
        break;
    }
  }

  // otp verification method
  private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
    // On success, reads every user record once and looks for one with the stored mobile number: a
    // match keeps that user's id, otherwise a new record is created. Both branches save the id and
    // open HomeActivity.
    mAuth.signInWithCredential(credential)
        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
          @Override public void onComplete(@NonNull Task<AuthResult> task) {
            if (task.isSuccessful()) {
              // Sign in success, update UI with the signed-in user's information
              Log.d(TAG, "signInWithCredential:success");
              FirebaseUser user = task.getResult().getUser();
              Utils.hideTransparentProgressDialog();
              SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
              final String mobileNum = prefs.getString("USER_MOBILE", null);
              // A single read: the new user's own write below must not fire it again.
              databaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                  // Cleared so records from an earlier read cannot mix with this snapshot.
                  usersMS.clear();
                  for (DataSnapshot item : dataSnapshot.getChildren()) {
                    UsersM usersM = item.getValue(UsersM.class);
                    usersMS.add(usersM);
                  }

                  // The first record whose mobile equals the stored number wins; the loop breaks
                  // after handling it.
                  for (UsersM usersM : usersMS) {
                    String mobileNumber = usersM.getUserMobile();
                    if (mobileNumber.equals(mobileNum)) {
                      String id = usersM.getUserId();
                      SharedPreferences.Editor editor = getApplicationContext()
                              .getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE)
                              .edit();
                      // A returning user gets settings reset to defaults here: all three settings
                      // flags off, duration "15", a placeholder initial time and both
                      // message-created flags false.
                      editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                      editor.putBoolean("IS_SETTINGS_CALL_ON", false);
                      editor.putBoolean("IS_SETTINGS_TEXT_ON", false);
                      editor.putBoolean("IS_SETTINGS_FB_ON", false);
                      editor.putString("USER_ID", id);
                      editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                      editor.putString("TIME_DURATION", "15");
                      editor.putString("INITIAL_TIME", "1970-01-01 01:01:01");
                      editor.putBoolean("IS_GENERAL_MESSAGE_CREATED", false);
                      editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
                      editor.apply();
                      // setValue replaces the whole node at this id, so the record is rewritten
                      // with just the id and the mobile number.
                      FirebaseDatabase.getInstance().getReference("users").child(id).setValue(new UsersM(id,mobileNumber));
                      isOldUser = true;
                      Intent intent = new Intent(OtpActivity.this, HomeActivity.class);
                      startActivity(intent);
                      finish();
                      break;
                    }
                  }
                  if (!(isOldUser)) {
                    // push().getKey() makes a new unique key on the client without writing
                    // anything; the record is written under it below.
                    String id = databaseUsers.push().getKey();
                    SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE)
                        .edit();
                    // Unlike the returning-user branch, only the verification flag and id are
                    // saved; the settings keys are left as they were.
                    editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                    editor.putString("USER_ID", id);
                    editor.apply();
                    UsersM usersM = new UsersM(id, mobileNum);
                    databaseUsers.child(id).setValue(usersM);
                    Intent intent = new Intent(OtpActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                  }
                }

                // A failed read only shows the error and the user stays on this screen; the
                // progress dialog was already hidden before the read began.
                @Override public void onCancelled(@NonNull DatabaseError databaseError) {
                  Toast.makeText(OtpActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
              });
            } else {
              // Sign in failed, display a message and update the UI
              Log.w(TAG, "signInWithCredential:failure", task.getException());
              // Only an invalid-code failure clears the pin; any failure hides the progress dialog,
              // shows why and shows the timer again.
              if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                // The verification code entered was invalid
                Utils.hideTransparentProgressDialog();
                pinView.setText("");
                pinView.requestFocus();
                Toast.makeText(OtpActivity.this, getString(R.string.please_eneter_valid_otp),
                    Toast.LENGTH_LONG).show();
                tvTimer.setVisibility(View.VISIBLE);
              } else {
                Utils.hideTransparentProgressDialog();
                Toast.makeText(OtpActivity.this, task.getException().getMessage(),
                    Toast.LENGTH_LONG).show();
                tvTimer.setVisibility(View.VISIBLE);
              }
            }
          }
        });
  }

  private void resendVerificationCode(String phoneNumber,
      PhoneAuthProvider.ForceResendingToken token) {
    // A timeout of 0 seconds is passed along with the resend token so a new SMS is sent; results
    // arrive through mCallbacks.
    PhoneAuthProvider.getInstance()
        .verifyPhoneNumber(phoneNumber, 0, TimeUnit.SECONDS, this, mCallbacks, token);        // OnVerificationStateChangedCallbacks
  }

  private void verifyPhoneNumberWithCode(String verificationId, String code) {
    // A null id means no code has been recorded, and it is treated like a wrong code: the pin is
    // cleared and the timer shown again.
    if (verificationId != null) {
      PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
      signInWithPhoneAuthCredential(credential);
    } else {
      Toast.makeText(this, getString(R.string.please_eneter_valid_otp), Toast.LENGTH_LONG).show();
      Utils.hideTransparentProgressDialog();
      tvTimer.setVisibility(View.VISIBLE);
      pinView.setText("");
      pinView.requestFocus();
    }
  }

  // To get user's contact list
  public void getContactList() {

    SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
    String userId = prefs.getString("USER_ID", null);
    Set<String> allContacts = new HashSet<>();
    contactList.clear();
    Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String _ID = ContactsContract.CommonDataKinds.Phone._ID;
    String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    String photo_uri = ContactsContract.CommonDataKinds.Phone.PHOTO_URI;
    String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

    ContentResolver contentResolver = getContentResolver();

    // Queries every phone-number row with all columns, so a contact with two numbers yields two
    // rows and two list entries.
    Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null, null);

    while (cursor.moveToNext()) {
      String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
      String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
      String number = cursor.getString(cursor.getColumnIndex(NUMBER));
      String str_uri = cursor.getString(cursor.getColumnIndex(photo_uri));
      allContacts.add(number);
      System.out.println("id :" + contact_id + "Contact1 : " + name + ", Number " + number +
          ", image_uri " + str_uri);
      if (str_uri != null) {
        Uri myUri = Uri.parse(str_uri);
        System.out.println(myUri);
      }
      // Checked before the digits are stripped, since stripping also removes the plus sign.
      if (number.startsWith("+")) {
        countryCodeWasAdded = true;
      }

      // Drops every non-digit, e.g. "+1 (555) 010-0199" becomes "15550100199".
      number = number.replaceAll("[\\D]", "");

      if (number != null && !countryCodeWasAdded) {
        // A number without a plus keeps only its last 10 digits and gets the SIM country's calling
        // code, e.g. "0 98765 43210" → "09876543210" → "9876543210" → "+" + code + "9876543210".
        // If the SIM country is not found the code is "", giving "+9876543210".
        if (number.length() > 10) {
          number = number.substring(number.length() - 10);
        }
        number = "+" + GetCountryZipCode() + number;
      }
      // A number that had a plus just gets it back; the flag is reset so the next row starts
      // clear.
      if (countryCodeWasAdded) {
        number = "+" + number;
        countryCodeWasAdded = false;
      }

      // Each contact starts unselected, with placeholder times and the "GENERAL" type.
      SelectContactM selectContactM =
          new SelectContactM(name, number, str_uri, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", "GENERAL");
      contactList.add(selectContactM);
      // The list is re-sorted after every add, so it is in name order when the loop ends;
      // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
      Collections.sort(contactList, new Comparator<SelectContactM>() {
        public int compare(SelectContactM o1, SelectContactM o2) {
          String name1 = o1.getName();
          String name2 = o2.getName();
          return name1.compareTo(name2);
        }
      });
    }
    cursor.close();

    // removing repeated contacts from list
    List<SelectContactM> tempSelectContactMList = new ArrayList<>();
    // An entry whose number an earlier entry already has is dropped, whatever its name.
    Set<String> numbers = new HashSet<>();
    // Because the list is already sorted, the entry kept for a number is the one whose name comes
    // first under compareTo.
    for (int i = 0; i < contactList.size(); i++) {
      SelectContactM contact = contactList.get(i);
      String number = contact.getContactNumber();
      if (numbers.add(number)) {
        tempSelectContactMList.add(contact);
      }
    }

    contactList.clear();
    contactList.addAll(tempSelectContactMList);

    //converting arrayList to JSONArray
    try {
      // Only the name and the normalised number are serialised; the photo URI, times and type are
      // not stored.
      JSONArray jsonArray = new JSONArray();
      for (int i = 0; i < contactList.size(); i++) {
        SelectContactM contact = contactList.get(i);
        JSONObject contactJsonObject = new JSONObject();
        contactJsonObject.put("name", contact.getName());
        contactJsonObject.put("contact_number", contact.getContactNumber());
        jsonArray.put(contactJsonObject);
      }
      String jsonContactList = jsonArray.toString();
      SharedPreferences.Editor editor = getApplicationContext()
          .getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE)
          .edit();
      editor.putString("CONTACT_LIST", jsonContactList);
      editor.apply();

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  // To get the country code
  public String GetCountryZipCode() {
    // Looks up the SIM's country ISO code, upper-cased, in the CountryCodes array, whose entries
    // are split on a comma as calling code first, then ISO code. For example, an entry "91,IN" and
    // a SIM country "in" give "91". Returns "" when no entry matches.
    String CountryID = "";
    String CountryZipCode = "";

    TelephonyManager manager =
        (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    CountryID = manager.getSimCountryIso().toUpperCase();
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
}
