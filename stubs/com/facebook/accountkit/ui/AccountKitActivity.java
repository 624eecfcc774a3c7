package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

/**
 * Stand-in for Account Kit's login screen: a phone-number field (id android.R.id.edit) and a
 * button (android.R.id.button1), built in code. A number logs in and returns RESULT_OK; Back
 * returns RESULT_CANCELED. Either way the result is under "account_kit_log_in_result".
 */
public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    private static final String RESULT_KEY = "account_kit_log_in_result";

    public enum ResponseType {
        TOKEN
    }

    private EditText etPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving any other way than by logging in is a cancelled login.
        setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_KEY, new AccountKitLoginResult(null)));

        etPhone = new EditText(this);
        etPhone.setId(android.R.id.edit);
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        etPhone.setHint("Phone number, e.g. +15551234567");
        Button btnLogIn = new Button(this);
        btnLogIn.setId(android.R.id.button1);
        btnLogIn.setText("Log in");
        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etPhone);
        layout.addView(btnLogIn);
        setContentView(layout);
    }

    private void logIn() {
        String number = etPhone.getText().toString().trim();
        if (number.isEmpty()) {
            etPhone.setError("Enter your phone number");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_KEY, AccountKit.logIn(number)));
        finish();
    }
}
