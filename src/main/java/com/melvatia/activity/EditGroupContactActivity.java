/*
 * Lists the device's phone contacts so the user can change which ones belong to a group being
 * edited, then moves on to EditGroupNameActivity. getContactList reads every phone row, changes
 * each number into the same "+digits" form used when creating groups, sorts by name and drops
 * repeated numbers. It then marks as selected the contacts whose number matches a saved group
 * contact in MyApplication, and copies that contact's start and end times. A side list of letters
 * scrolls the contacts, and the search field filters the adapter as the user types. Done needs a
 * non-empty selection list in MyApplication.
 */
package com.melvatia.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserGroupContactM;
import com.melvatia.R;
import com.melvatia.adapter.CharacterAdapter;
import com.melvatia.adapter.SelectGroupAdapter;
import com.melvatia.model.CharactersM;
import com.melvatia.model.GroupListModel;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditGroupContactActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvDone;
    private EditText etSearchContact;
    private RecyclerView rvContact;
    private List<GroupListModel> contactList = new ArrayList<>();
    private List<CharactersM> charactersMS = new ArrayList<>();
    private SelectGroupAdapter selectGroupAdapter;
    private ListView fruitList;
    private CharacterAdapter characterAdapter;
    /**
     * This flag carries over from one cursor row to the next, so it is reset after each "+"
     * number.
     */
    private boolean countryCodeWasAdded;
    private DatabaseReference editGroupDatabase;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_msg_contact);

        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);
        editGroupDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userId);

        init();
        // getContactList must run before setEtSearchContact, because the text watcher calls
        // selectGroupAdapter and would fail if the adapter were still null.
        getContactList();
        setEtSearchContact();
        // onCreate already runs on the main thread, so this schedules a second hide of the
        // progress dialog 10,000 ms later, on top of the 750 ms hide posted by getContactList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Utils.hideTransparentProgressDialog();
                    }
                }, 10000L);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void init() {

        etSearchContact = findViewById(R.id.etSearchContact);
        tvDone = findViewById(R.id.tvDone);
        ivBack = findViewById(R.id.ivBack);

        etSearchContact.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        String[] letters = getResources().getStringArray(R.array.fruits_array);

        fruitList = findViewById(R.id.list_fruits);
        rvContact = findViewById(R.id.rvContact);

        rvContact.setLayoutManager(new LinearLayoutManager(EditGroupContactActivity.this, LinearLayoutManager.VERTICAL, false));

        // Each string from the fruits_array resource becomes one row in the side list, in resource
        // order.
        for (String letter : letters) {
            CharactersM characters = new CharactersM(letter);
            charactersMS.add(characters);
        }

        characterAdapter = new CharacterAdapter(EditGroupContactActivity.this, charactersMS);
        fruitList.setAdapter(characterAdapter);
        fruitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The match is a case-sensitive prefix test on the display name, against the
                // unfiltered contactList. With the first match at index 5, the view scrolls to
                // position 7. If nothing matches, it doesn't scroll.
                String selectedCharacter = charactersMS.get(position).getCharacter();
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).getGroupName().startsWith(selectedCharacter)) {
                        rvContact.smoothScrollToPosition(i + 2);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etSearchContact:
                // The search watcher is added once, in onCreate.
                break;
            case R.id.tvDone:
                // This reads the shared selection list from MyApplication rather than the adapter.
                // A null or empty list shows a toast and keeps the user on this screen.
                List<GroupListModel> selectedGroupContactList = MyApplication.getInstance().getSelectedGroupContactList();
                if (selectedGroupContactList == null || selectedGroupContactList.size() == 0) {
                    Toast.makeText(EditGroupContactActivity.this, getString(R.string.please_select_contact), Toast.LENGTH_LONG).show();
                } else {
                    goToHome(v);
                }
                break;
            case R.id.ivBack:
                finish();
                break;
        }
    }

    /**
     * The activity is not finished, so back returns here with the current selection.
     */
    public void goToHome(View view) {
        Intent addMessageIntent = new Intent(EditGroupContactActivity.this, EditGroupNameActivity.class);
        startActivity(addMessageIntent);
    }

    private void setEtSearchContact() {
        // Filters the adapter created in getContactList, which runs in onCreate just before this.
        etSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectGroupAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Blocks the main thread while the contacts provider is read. The progress dialog is hidden
     * 750 ms after the adapter is set.
     */
    public void getContactList() {
        // showing progress circle while loading
        Utils.showTransparentDialog(this);

        ContentResolver cr = getContentResolver();
        // Rows come from the phone-number table, so a contact with two numbers produces two rows.
        // A null cursor would make the loop below throw.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext()) {

            String CONTACT_ID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            String number = cur.getString(cur.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Image URI
            String dataImage = cur.getString(cur.getColumnIndex(ContactsContract.Data.PHOTO_URI));

            System.out.println("id :" + CONTACT_ID + "Contact1 : " + name + ", Number " + number + ", image_uri " + dataImage);
            if (dataImage != null) System.out.println(Uri.parse(dataImage));

            // The flag must be set from the raw number, because the "+" is removed on the next
            // line.
            if (number.startsWith("+")) countryCodeWasAdded = true;

            String formattedNumber = number.replaceAll("[\\D]", "");
            // if number has no country code, keep the last 10 digits and prefix the SIM's country code
            if (formattedNumber != null && !countryCodeWasAdded) {
                // For example, "0012345678901" becomes "2345678901", and a SIM code of "44" gives
                // "+442345678901".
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
            // Every contact starts unselected, with the same fixed start and end time. The
            // saved-contact pass below can replace both.
            contactList.add(new GroupListModel(dataImage, name, formattedNumber, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01"));

            // Sorted by display name.
            Collections.sort(contactList, new Comparator<GroupListModel>() {
                @Override
                public int compare(GroupListModel lhs, GroupListModel rhs) {
                    return lhs.getGroupName().compareTo(rhs.getGroupName());
                }
            });

        }
        cur.close();

        // drop later entries with a number already listed
        List<GroupListModel> listWithoutDuplicates = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        // Because the list is already sorted, each number is kept under the name that sorts first.
        // If "Ann" and "Bob" share a number, only Ann stays.
        for (int i = 0; i < contactList.size(); i++) {
            GroupListModel contact = contactList.get(i);
            String number = contact.getContactNum();
            if (numbers.add(number)) {
                listWithoutDuplicates.add(contact);
            }
        }

        contactList.clear();
        contactList.addAll(listWithoutDuplicates);

        // Matching uses exact string equality on the number. A saved number such as "+12345678901"
        // matches only a contact formatted to the same string above.
        List<UserGroupContactM> savedContacts = MyApplication.getInstance().getUserGroupContactMS();
        for (UserGroupContactM savedContact : savedContacts) {

            String savedNumber = savedContact.getGroupContactNumber();
            String startTime =  savedContact.getStartTime();
            String endTime =  savedContact.getEndTime();
            for (GroupListModel contact : contactList) {
                if (contact.getContactNum().equals(savedNumber)) {
                    contact.setSelected(true);
                    contact.setStartTime(startTime);
                    contact.setEndTime(endTime);
                }
            }
        }

        selectGroupAdapter = new SelectGroupAdapter(EditGroupContactActivity.this, contactList);
        rvContact.setAdapter(selectGroupAdapter);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Utils.hideTransparentProgressDialog();
                    }
                }, 750L);
            }
        });
    }

    //To Find Country Code
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM ISO such as "gb" is upper-cased to "GB" before it is compared with the second
        // field of each "code,ISO" resource entry. If nothing matches, an empty code is returned.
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
