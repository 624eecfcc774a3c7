/*
 * Screen for changing the account's phone number and the repeat delay kept in the
 * MY_TEXT_BACK_DATA preferences. init reads the saved number and delay, fills the fields, derives
 * the dialling prefix from the SIM country, and builds the Firebase phone-verification callbacks.
 * Choosing minutes opens MinutesActivity, and its result waits in resultTimeDuration until Save.
 * Save compares the prefix plus the typed digits with the stored number. An unchanged number saves
 * only the delay. A different number starts Firebase verification, whose callbacks pass the
 * verification id and resend token through MyApplication and open AccountOTPActivity.
 */
package com.melvatia.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.melvatia.DatabaseModels.UsersM;
import com.melvatia.R;
import com.melvatia.activity.AccountOTPActivity;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.MinutesActivity;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccountFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Set only by newInstance; getInstance returns it, or, while it is still null, a fresh
     * instance that is not stored here.
     */
    public static AccountFragment fragment;
    private TextView tvSave, tvCountryCode, tv_minutes;
    private RelativeLayout rel_minutes;
    private ImageView ivMenu;
    private EditText et_mobile_number;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Kept from onCodeSent and copied into MyApplication so the token outlives this fragment.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private static final String TAG = "Account Fragment";
    /**
     * timeDuration is the delay read from preferences; resultTimeDuration is the delay that Save
     * will write, possibly replaced by MinutesActivity's result.
     */
    private String countryCode = "", timeDuration = "", mVerificationId = "", resultTimeDuration = "";
    private List<UsersM> usersMS = new ArrayList<>();
    /**
     * Set true once verification starts and cleared by the completed and failed callbacks.
     */
    private boolean mVerificationInProgress = false;

    public AccountFragment() {
    }

    public static AccountFragment newInstance() {

        fragment = new AccountFragment();
        return fragment;
    }

    public static AccountFragment getInstance() {

        if (fragment == null) {

            return new AccountFragment();
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_account, container, false);

        init();

        return rootView;
    }

    private void init() {

        // The same preferences file is read again in changeMobileNumber; a missing delay defaults
        // to "15".
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String mobileNumberToReplace = sharedPreferences.getString("USER_MOBILE", null);
        timeDuration = sharedPreferences.getString("TIME_DURATION", "15");

        // Starting from the stored delay means a Save without visiting MinutesActivity writes the
        // same value back.
        resultTimeDuration = timeDuration;

        // A stored number with a country prefix keeps only its last 10 digits
        String trimMobileNumber;
        if (mobileNumberToReplace != null && mobileNumberToReplace.contains("+")) {
            // Example: "+911234567890" has 13 characters, so substring(3) leaves "1234567890".
            // Such a value must be at least 10 characters long.
            trimMobileNumber = mobileNumberToReplace.substring(mobileNumberToReplace.length() - 10);
        } else {
            trimMobileNumber = mobileNumberToReplace;
        }

        usersMS = new ArrayList<>();

        ivMenu = rootView.findViewById(R.id.ivMenu);
        tvSave = rootView.findViewById(R.id.tvSave);
        tvCountryCode = rootView.findViewById(R.id.tvCountryCode);
        et_mobile_number = rootView.findViewById(R.id.et_mobile_number);
        rel_minutes = rootView.findViewById(R.id.rel_minutes);
        tv_minutes = rootView.findViewById(R.id.tv_minutes);

        tvSave.setOnClickListener(this);
        ivMenu.setOnClickListener(this);
        rel_minutes.setOnClickListener(this);

        et_mobile_number.setText(trimMobileNumber);
        tv_minutes.setText(timeDuration);

        TelephonyManager manager = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The request is made only when both READ_SMS and READ_PHONE_STATE are denied, and it asks
        // only for READ_PHONE_STATE, with request code 2.
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
            }
        }
        // The prefix and the callbacks below are set up with or without the permissions, as Save
        // needs them either way. An empty lookup result leaves the prefix as just "+".
        countryCode = "+" + GetCountryZipCode();
        tvCountryCode.setText(countryCode);

        // These callbacks must exist before Save can reach startPhoneNumberVerification, which
        // hands them to Firebase.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when Firebase verifies the number without the user typing a code. The
                // host activity is finished after AccountOTPActivity opens, and no verification id
                // is stored on this path.
                Log.d(TAG, "onVerificationCompleted:" + credential);

                mVerificationInProgress = false;

                Utils.hideTransparentProgressDialog();
                Intent intent = new Intent(getActivity(), AccountOTPActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);

                mVerificationInProgress = false;
                Utils.hideTransparentProgressDialog();

                // Failures of any other type only clear the progress dialog and the in-progress
                // flag.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {

                    // Invalid request
                    et_mobile_number.setError(getString(R.string.invalid_phone_number));
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {

                Log.d(TAG, "onCodeSent:" + verificationId);

                // The id and token are stored in the MyApplication singleton before
                // AccountOTPActivity starts, so that screen can reach them. The host activity
                // stays open here.
                mVerificationId = verificationId;
                mResendToken = token;
                MyApplication.getInstance().setmResendToken(mResendToken);
                MyApplication.getInstance().setVerificationId(mVerificationId);
                Utils.hideTransparentProgressDialog();
                Intent intent = new Intent(getActivity(), AccountOTPActivity.class);
                startActivity(intent);
            }

        };

        showSoftKeyboard(et_mobile_number);

    }

    @Override
    public void onClick(View v) {


        // Dispatches on the id of the clicked view; only the three views registered in init reach
        // here.
        switch (v.getId()) {

            case R.id.rel_minutes:

                Utils.hideKeyboard(getActivity());
                Intent intent = new Intent(getActivity(), MinutesActivity.class);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);

                break;

            case R.id.tvSave:

                // The dialog is shown before changeMobileNumber. That method hides it itself,
                // except on the OTP path, where one of the verification callbacks hides it.
                Utils.showTransparentDialog(getActivity());
                changeMobileNumber();

                break;

            case R.id.ivMenu:

                ((HomeActivity) getActivity()).performNavMenuAction();

                break;

        }

    }

    /**
     * Finds the dialling code for the SIM's country. Each CountryCodes entry is split on a comma:
     * the second part is compared with the upper-cased SIM ISO code, and the first part is
     * returned. Example: SIM "in" becomes "IN", and the entry "91,IN" yields "91". With no match
     * the result is "".
     */
    public String GetCountryZipCode() {

        String CountryID;
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);

        for (String entry : countryCodes) {

            String[] codeAndIso = entry.split(",");

            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                break;
            }

        }

        return CountryZipCode;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with extras is handled; resultCode is not checked, so any returned
        // Intent carrying a String "result" is applied.
        if (requestCode == 1 && data != null && data.getExtras() != null) {

            String result = (String) data.getExtras().get("result");

            if (result != null) {

                // The new delay is only shown and held here; it reaches preferences only through
                // Save with an unchanged number.
                resultTimeDuration = result;
                tv_minutes.setText(result);
            }

        }

    }

    /**
     * The stored number is compared with the prefix plus the typed digits. If they are equal, only
     * the delay is saved and the home screen is shown. Otherwise an OTP is sent. With no stored
     * number, only the progress dialog is hidden.
     */
    public void changeMobileNumber() {

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String mobileNumberToReplace = sharedPreferences.getString("USER_MOBILE", null);
        String replaceMobileNumberWith = et_mobile_number.getText().toString();
        // The comparison uses the prefix as displayed plus the typed digits. Example: prefix "+91"
        // and typed "1234567890" give "+911234567890", which matches a number stored with that
        // prefix.
        replaceMobileNumberWith = tvCountryCode.getText().toString() + replaceMobileNumberWith;

        if (mobileNumberToReplace != null) {

            if (mobileNumberToReplace.equals(replaceMobileNumberWith)) {

                Utils.hideTransparentProgressDialog();
                Utils.hideKeyboard(getActivity());

                // Writes to the same preferences file through the application context; apply()
                // queues the write asynchronously.
                SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("TIME_DURATION", resultTimeDuration);
                editor.apply();

                Toast.makeText(getActivity(), getString(R.string.repeat_delay_modified), Toast.LENGTH_LONG).show();
                ((HomeActivity) getActivity()).homeFragment();

            } else {

                Utils.hideKeyboard(getActivity());
                // On this path resultTimeDuration is not written, so a changed delay is not saved
                // together with a new number.
                sendOtp();

            }
        } else {
            // With no stored number nothing is saved and no OTP is sent.
            Utils.hideTransparentProgressDialog();
        }

    }

    public void sendOtp() {

        String phoneNumber = et_mobile_number.getText().toString();
        // Built the same way as in changeMobileNumber, so the number that is verified is the one
        // that failed to match.
        phoneNumber = tvCountryCode.getText().toString() + phoneNumber;

        // The new number is kept in MyApplication for the screens opened by the verification
        // callbacks.
        MyApplication.getInstance().setAccountChangeMobileNo(phoneNumber);
        startPhoneNumberVerification(phoneNumber);
    }

    private void startPhoneNumberVerification(String phoneNumber) {

        // Firebase waits up to 60 seconds for SMS auto-retrieval, and the callbacks are bound to
        // the host activity's lifecycle. The outcome arrives only through mCallbacks, never as a
        // return value.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                getActivity(),               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks

        mVerificationInProgress = true;

    }

    public void showSoftKeyboard(EditText view) {

        // Focus is requested first so the forced keyboard is aimed at the phone field.
        view.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example by
            // Utils.hideKeyboard on the click paths.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    }

}
