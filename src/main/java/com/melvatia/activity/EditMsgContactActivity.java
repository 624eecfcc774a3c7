/*
 * Lets the user change which phone contacts an existing message is sent to. onCreate calls init,
 * which builds the views and the letter index. It then calls getContactList, which loads,
 * normalizes, sorts and dedupes device numbers, builds the adapter and re-selects contacts already
 * saved on the message, and finally hooks the search box to that adapter. Selection state is kept
 * on MyApplication: Done reads it from getSelectedContactMsgList. goToHome then rewrites the whole
 * message node under messages/USER_ID/EDIT_MSG_ID with the new contacts before opening
 * HomeActivity.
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
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.adapter.CharacterAdapter;
import com.melvatia.adapter.ContactListAdapter;
import com.melvatia.model.CharactersM;
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditMsgContactActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvDone;
    /**
     * Side index of letters; tapping a row scrolls rvContact to the first contact under that
     * letter, as set up in init.
     */
    private ListView fruitList;
    private CharacterAdapter characterAdapter;
    /**
     * Device contacts, sorted by name and unique by normalized number once getContactList
     * finishes. The adapter and the letter index both use this same list object, so it is cleared
     * and refilled in place rather than replaced.
     */
    private List<SelectContactM> contactList = new ArrayList<>();
    private final List<CharactersM> charactersMS = new ArrayList<>();
    private EditText etSearchContact;
    private RecyclerView rvContact;
    private ContactListAdapter contactListAdapter;
    private DatabaseReference addMessageDatabase;

    private String transfer = "";
    /**
     * Set per row in getContactList when the raw number starts with "+", and reset to false after
     * that row is formatted, so it never carries over to the next row.
     */
    private boolean countryCodeWasAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_msg_contact);

        SharedPreferences preferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        // LoginActivity stores USER_ID in these same preferences; it keys this user's node under
        // messages.
        String USER_ID = preferences.getString("USER_ID", null);

        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(USER_ID);

        // Order matters: init assigns rvContact, which getContactList attaches its adapter to.
        // getContactList creates contactListAdapter, which the search watcher filters on every
        // keystroke.
        init();
        getContactList();
        setEtSearchContact();

        // onCreate already runs on the UI thread, so this runs at once and the handler uses the
        // main looper. It hides the progress dialog after 10 seconds in any case, on top of the
        // 750 ms hide at the end of getContactList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 10000L);
            }
        });

    }

    private void init() {
        charactersMS.clear();
        etSearchContact = (EditText) findViewById(R.id.etSearchContact);
        tvDone = (TextView) findViewById(R.id.tvDone);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        etSearchContact.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // Each string in this array becomes one row of the side index.
        final String[] letters = getResources().getStringArray(R.array.fruits_array);
        fruitList = (ListView) findViewById(R.id.list_fruits);
        rvContact = (RecyclerView) findViewById(R.id.rvContact);
        rvContact.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        for (String letter : letters) {
            charactersMS.add(new CharactersM(letter));
        }
        characterAdapter = new CharacterAdapter(this, charactersMS);
        fruitList.setAdapter(characterAdapter);

        fruitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because contactList is sorted by name, the first match is the first contact
                // under that letter. startsWith is case-sensitive, so a letter only matches names
                // that begin with the same case. The list scrolls to two rows past the match: a
                // first match at index 5 scrolls to position 7. With no match the list stays where
                // it is.
                String character = charactersMS.get(position).getCharacter();
                for (int indx = 0; indx < contactList.size(); indx++) {
                    String name = contactList.get(indx).getName();
                    if (name.startsWith(character)) {
                        rvContact.smoothScrollToPosition(indx + 2);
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
                // The selection is read from MyApplication, not from contactList; null or empty
                // shows a toast and nothing is saved.
                List<SelectContactM> selectedContacts = MyApplication.getInstance().getSelectedContactMsgList();
                if (selectedContacts == null || selectedContacts.size() == 0) {
                    Toast.makeText(this, getString(R.string.please_select_contact), Toast.LENGTH_SHORT).show();
                }else{
                    goToHome(v);
                }
                break;

            case R.id.ivBack:
                finish();
                break;

        }

    }

    /**
     * Builds the new contact list and overwrites the message with a single setValue, which
     * replaces the whole node. The write is not waited on before HomeActivity starts, and this
     * activity is not finished.
     */
    public void goToHome(View view){
        List<SelectContactM> selectedContacts = MyApplication.getInstance().getSelectedContactMsgList();
        List<UserMessageContacts> userMessageContacts = new ArrayList<>();

        boolean contactStartedWithPPlus = false;
        for (SelectContactM selectContactM : selectedContacts){

            // A number starting with "+" keeps all its digits behind a new "+". Any other number
            // is stripped to digits, cut to its last 10 and given "+" plus the SIM dialing code.
            // For example, "0 98765 43210" becomes 9876543210 and then "+" + code + 9876543210.
            // This must match getContactList, because saved numbers are matched to loaded ones by
            // exact string.
            String phoneNumber = selectContactM.getContactNumber();
            if (phoneNumber.startsWith("+")){
                contactStartedWithPPlus = true;
            }
            String mPhoneNumber = phoneNumber.replaceAll("[\\D]", "");
            if (mPhoneNumber != null && !contactStartedWithPPlus){

                if (mPhoneNumber.length() > 10) {
                    mPhoneNumber = mPhoneNumber.substring(mPhoneNumber.length() - 10);
                }
                mPhoneNumber = "+" + GetCountryZipCode() + mPhoneNumber;
            }if (contactStartedWithPPlus){
                mPhoneNumber = "+"+mPhoneNumber;
                // Resetting here keeps the "+" case of one contact from leaking into the next one.
                contactStartedWithPPlus = false;
            }

            System.out.println("Final Number is: " + mPhoneNumber);

            UserMessageContacts userMessageContact = new UserMessageContacts(selectContactM.getName(), mPhoneNumber, selectContactM.getImage(), selectContactM.getStartTime(), selectContactM.getEndTime());
            userMessageContacts.add(userMessageContact);
        }

        SharedPreferences preferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String USER_ID = preferences.getString("USER_ID", null);
        String EDIT_MSG_ID = MyApplication.getInstance().getEditMessageId();
        DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(USER_ID).child(EDIT_MSG_ID);
        // Message text, type and on/off switch are copied back from MyApplication unchanged; only
        // the contacts and the timestamp from Utils.getCurrentDateTime are new.
        String message = MyApplication.getInstance().getSelectedMessage();
        String type = MyApplication.getInstance().getEditMessageType();
        boolean switchBool = MyApplication.getInstance().isMsgOn();

        UserMessageM userMessageM = new UserMessageM(USER_ID, EDIT_MSG_ID, message, type, switchBool, userMessageContacts, Utils.getCurrentDateTime(), "No", "");
        editMessageDatabase.setValue(userMessageM);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(transfer, "CART");
        startActivity(intent);
    }
    private void setEtSearchContact() {
        etSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters the adapter with the whole current text of the box, not just
                // the characters just typed.
                contactListAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Runs synchronously on the UI thread from onCreate while the transparent progress dialog is
     * shown.
     */
    public void getContactList() {
        Utils.showTransparentDialog(EditMsgContactActivity.this);

        ContentResolver cr = getContentResolver();
        // Queries phone data rows with every column. There is one row per stored number, so a
        // contact with two numbers yields two entries here.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        while (cur.moveToNext()) {
            String id = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur.getString(cur.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME));
            String number = cur.getString(cur.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            String path = cur.getString(cur.getColumnIndex("photo_uri"));

            System.out.println("id :"+id+"Contact1 : " + name + ", Number " + number + ", image_uri "+path);

            if (path != null){
                System.out.println(Uri.parse(path));
            }

            if (number.startsWith("+")){
                countryCodeWasAdded = true;
            }
            String mPhoneNumber = number.replaceAll("[\\D]", "");
            if (mPhoneNumber != null && !countryCodeWasAdded){
                if (mPhoneNumber.length() > 10) {
                    mPhoneNumber = mPhoneNumber.substring(mPhoneNumber.length() - 10);
                }
                mPhoneNumber = "+" + GetCountryZipCode() + mPhoneNumber;
            }if (countryCodeWasAdded){
                mPhoneNumber = "+"+mPhoneNumber;
                countryCodeWasAdded = false;
            }

            System.out.println("Final Number is: " + mPhoneNumber);

            // New entries start unselected, with placeholder start and end times and the current
            // edit message type; selection is restored further down.
            contactList.add(new SelectContactM(name, mPhoneNumber, path, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", MyApplication.getInstance().getEditMessageType()));

            // Sorts by name with String.compareTo, which is case-sensitive, so "Zoe" sorts before
            // "adam". The sort runs after every insert, inside the loop.
            Collections.sort(contactList, new Comparator<SelectContactM>() {
                @Override
                public int compare(SelectContactM v1, SelectContactM v2) {
                    return v1.getName().compareTo(v2.getName());
                }
            });
        }
        cur.close();

        // Keeps only the first entry for each normalized number. Since the list is sorted, the
        // name earliest in that order wins: "Ann" and "Bob" sharing one number leaves only Ann.
        List<SelectContactM> listWithoutDuplicates = new ArrayList<SelectContactM>();
        Set<String> numbers = new HashSet<>();

        for (int i = 0; i < contactList.size(); i++) {
            SelectContactM selectContactM = contactList.get(i);
            String number = selectContactM.getContactNumber();

            if (numbers.add(number)) {
                listWithoutDuplicates.add(selectContactM);
            }
        }

        // Refilled in place so the same list object is handed to the adapter and scanned by the
        // letter index.
        contactList.clear();
        contactList.addAll(listWithoutDuplicates);
        contactListAdapter = new ContactListAdapter(this, contactList, rvContact);
        rvContact.setAdapter(contactListAdapter);

        try {
            // Contacts already on the edited message are re-selected by exact number match and get
            // their saved start and end times. A saved number with no device row has nothing to
            // mark. Any exception is only logged, leaving whatever was marked so far.
            List<UserMessageContacts> userMessageContacts = MyApplication.getInstance().getUserMessageContacts();
            if (userMessageContacts != null && userMessageContacts.size() > 0) {
                for (UserMessageContacts savedContact : userMessageContacts) {
                    String number = savedContact.getMessageUserContactNumber();
                    String startTime = savedContact.getStartTime();
                    String endTime = savedContact.getEndTime();
                    for (SelectContactM contact : contactList) {
                        if (contact.getContactNumber().equals(number)) {
                            contact.setSelected(true);
                            contact.setStartTime(startTime);
                            contact.setEndTime(endTime);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Hides the progress dialog 750 ms after loading finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 750L);
            }
        });

    }

    /**
     * Looks up the dialing code for the SIM's country in R.array.CountryCodes, reading each entry
     * as "code,ISO". For example, an entry "44,GB" returns "44" when the SIM ISO is "gb". Returns
     * an empty string when no entry matches, so callers then build "+" followed by only the
     * digits.
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";
        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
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
