/*
 * Names a new group and saves it with the contacts already chosen and stored in the MyApplication
 * singleton. Done needs at least three characters in the name. Before saving, each contact number
 * is changed into a "+digits" form. A number that starts with "+" keeps all its digits; any other
 * number is cut to its last ten digits and gets the SIM country's calling code in front. The group
 * is written under groups/<userId> with a client-generated key, and then HomeActivity is opened.
 */
package com.melvatia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserGroupContactM;
import com.melvatia.DatabaseModels.UserGroupsM;
import com.melvatia.R;
import com.melvatia.model.GroupListModel;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateGroupNameActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvDone;
    private EditText etGroupName;
    private String groupNameStr = "";
    /**
     * This flag is shared across loop passes, so it is reset to false after each number that uses
     * it; otherwise the next contact would be treated as already having a country code.
     */
    private boolean countryCodeWasAdded;
    private DatabaseReference createGroupDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_name);

        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);
        createGroupDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userId);

        init();
    }

    private void init() {
        ivBack = findViewById(R.id.ivBack);
        tvDone = findViewById(R.id.tvDone);
        etGroupName = findViewById(R.id.etGroupName);

        ivBack.setOnClickListener(this);
        tvDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvDone:
                groupNameStr = etGroupName.getText().toString();
                // A name such as "ab" (length 2) is rejected with an error on the field. The
                // cursor is moved to the end so the user can keep typing.
                if (groupNameStr.length() < 3) {
                    etGroupName.setError("Please enter valid group name");
                    etGroupName.requestFocus();
                    etGroupName.setSelection(etGroupName.length());
                } else {
                    setTvDone();
                }
                break;
        }
    }

    private void setTvDone() {
        // showing progress circle while loading
        Utils.showTransparentDialog(this);
        groupNameStr = etGroupName.getText().toString();
        List<GroupListModel> selectedGroupContactList = MyApplication.getInstance().getSelectedGroupContactList();

        // The key is generated on the client, so groupId can be stored inside the record it names.
        String groupId = createGroupDatabase.push().getKey();
        List<UserGroupContactM> groupContactList = new ArrayList<>();

        // Each raw number is added to this set, but nothing reads the set afterwards.
        Set<String> contactNumbers = new HashSet<>();

        for (GroupListModel selectedContact : selectedGroupContactList) {
            String contactNumber = selectedContact.getContactNum();
            contactNumbers.add(contactNumber);
            // A leading + means the number already carries its country code.
            if (contactNumber.startsWith("+")) {
                countryCodeWasAdded = true;
            }

            // Removes every non-digit, so "+1 (234) 567-8901" becomes "12345678901". The "+" test
            // above must run first, because the "+" is gone after this line.
            String formattedNumber = contactNumber.replaceAll("[\\D]", "");
            // keep the last 10 digits and prefix the SIM's country code
            if (formattedNumber != null && !countryCodeWasAdded) {
                // For example, "12345678901" (11 digits) becomes "2345678901", and a SIM code of
                // "1" then gives "+12345678901". Numbers of ten digits or fewer are kept whole.
                if (formattedNumber.length() > 10) {
                    formattedNumber = formattedNumber.substring(formattedNumber.length() - 10);
                }
                String countryCode = GetCountryZipCode();
                formattedNumber = "+" + countryCode + formattedNumber;
            }
            // if number has added country code then we have put + with number
            if (countryCodeWasAdded) {
                formattedNumber = "+" + formattedNumber;
                countryCodeWasAdded = false;
            }
            System.out.println("Final Number is: " + formattedNumber);
            // Each contact keeps its own start and end times in the saved group entry.
            UserGroupContactM userGroupContactM = new UserGroupContactM(selectedContact.getGroupName(), formattedNumber, selectedContact.getGroupImg(),selectedContact.getStartTime(),selectedContact.getEndTime());
            groupContactList.add(userGroupContactM);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);
        String groupType = MyApplication.getInstance().getGroupType();
        UserGroupsM userGroupsM = new UserGroupsM(groupId, userId, groupNameStr, groupType, groupContactList);

        // The write is not awaited. This screen is not finished, so it stays under HomeActivity on
        // the back stack.
        createGroupDatabase.child(groupId).setValue(userGroupsM);
        Intent intent = new Intent(CreateGroupNameActivity.this, com.melvatia.activity.HomeActivity.class);
        startActivity(intent);
        // hide progress circle after loading
        Utils.hideTransparentProgressDialog();
    }

    //To Find Country Code
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        // The SIM's ISO country, such as "us", is upper-cased to match the resource entries.
        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            // Each entry must contain a comma, with the calling code before it and the ISO code
            // after it; an entry without a comma would make index 1 throw. The first match wins,
            // and its code is returned untrimmed. If no entry matches, the method returns an empty
            // string, so the number gets just a "+" and its digits.
            String[] codeAndIso = entry.split(",");
            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                break;
            }
        }
        return CountryZipCode;
    }
}
