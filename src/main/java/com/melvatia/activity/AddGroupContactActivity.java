/*
 * Lets the user choose device phone contacts for a new group. On creation it reads every phone
 * entry, turns each number into a plus-prefixed international form, sorts by name and drops
 * repeated numbers. The result goes into a filterable list with a letter index beside it. The
 * selection list in MyApplication is replaced with an empty one when the screen starts, and Next
 * opens the group-name screen only when that list has entries. A progress dialog covers the load
 * and is hidden by delayed posts.
 */
package com.melvatia.activity;

import android.content.Context;
import android.content.Intent;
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

// Create New Group Screen Activity

public class AddGroupContactActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = AddGroupContactActivity.class.getSimpleName();

    /**
     * All loaded contacts. Once getContactList finishes they are sorted by name with unique
     * numbers, and both the adapter and the letter index read this list.
     */
    private List<GroupListModel> groupContactList = new ArrayList<>();
    private SelectGroupAdapter selectGroupAdapter;
    private CharacterAdapter characterAdapter;
    private RecyclerView rvContactGroup;
    private ListView fruitList;

    private EditText etSearch;
    private TextView tvNext;
    private ImageView ivBack;

    /**
     * Letters for the side index, one per entry of the fruits_array resource.
     */
    private List<CharactersM> charactersMS = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        init();

        // Must run before setEtSearch, because the search watcher filters the adapter that this
        // call creates.
        getContactList();
        setEtSearch();

        // Fallback: make sure the progress dialog is dismissed after 10 seconds
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 10000);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void init() {
        List<GroupListModel> selectedGroupContactList = new ArrayList<>();
        // Each visit starts with an empty selection, so contacts picked on an earlier visit don't
        // carry over.
        MyApplication.getInstance().setSelectedGroupContactList(selectedGroupContactList);

        tvNext = findViewById(R.id.tvNext);
        ivBack = findViewById(R.id.ivBack);
        etSearch = findViewById(R.id.etSearch);

        tvNext.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        etSearch.setOnClickListener(this);

        charactersMS = new ArrayList<>();
        // One index letter per string in the resource, kept in resource order.
        for (String letter : getResources().getStringArray(R.array.fruits_array)){
            charactersMS.add(new CharactersM(letter));
        }

        fruitList = findViewById(R.id.list_fruits);

        characterAdapter = new CharacterAdapter(this, charactersMS);
        fruitList.setAdapter(characterAdapter);

        rvContactGroup = findViewById(R.id.rvContactGroup);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvContactGroup.setLayoutManager(layoutManager);

        fruitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedCharacter = charactersMS.get(position).getCharacter();

                // Scans in sorted order and scrolls two rows past the first name that starts with
                // the tapped letter: a first "C" at index 5 scrolls to position 7. The match is
                // case-sensitive, and with no match the list stays where it is.
                for (int i=0; i<groupContactList.size(); i++){
                    if (groupContactList.get(i).getGroupName().startsWith(selectedCharacter)) {
                        rvContactGroup.smoothScrollToPosition(i + 2);
                        break;
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.etSearch:
                // The search watcher is added once, in onCreate.
                break;
            case R.id.tvNext:
                List<GroupListModel> selectedGroupContactList = MyApplication.getInstance().getSelectedGroupContactList();

                // A null selection list and an empty one both block Next with the same toast.
                if (selectedGroupContactList!=null && selectedGroupContactList.size()!=0) {
                    final Intent in = new Intent(this, CreateGroupNameActivity.class);
                    startActivity(in);
                    // This screen closes once the name screen opens.
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.please_select_contact), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Set per row when the raw number starts with "+", and reset after that row's number is built.
     */
    private boolean countryCodeWasAdded;

    public void getContactList() {
        Utils.showTransparentDialog(this);

        // Reads every phone row on the calling thread, which here is the UI thread because
        // onCreate calls this. A contact with several numbers gives several rows.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, null);
        while (phones.moveToNext())
        {
            String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // The photo URI can be null; it is passed as-is into the model.
            String image_uri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            System.out.println("id :" + id + "Contact1 : " + name + ", Number " + phoneNumber+", image_uri "+image_uri);

            if (image_uri != null) {
                Uri uri = Uri.parse(image_uri);
                System.out.println(uri);
            }
            if (phoneNumber.startsWith("+")) {
                countryCodeWasAdded = true;
            }

            // Only digits remain: "+1 (555) 123-4567" becomes "15551234567".
            phoneNumber = phoneNumber.replaceAll("[\\D]", "");
            if (phoneNumber!=null && !countryCodeWasAdded) {
                // Without a leading "+", a number longer than ten digits keeps only its last ten.
                // Either way it gets "+" and the SIM country code, so "09876543210" becomes "+",
                // the code, then "9876543210".
                if (phoneNumber.length() > 10) {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                    phoneNumber = "+" + (GetCountryZipCode()) + phoneNumber;
                }
                else{
                    phoneNumber = "+" + (GetCountryZipCode()) + phoneNumber;
                }
            }

            if (countryCodeWasAdded) {
                // Numbers that had a "+" get it back with their digits unchanged: "15551234567"
                // ends as "+15551234567".
                phoneNumber = "+" + phoneNumber;
                countryCodeWasAdded = false;
            }

            System.out.println("Final Number is: " + phoneNumber);
            // Each contact starts unselected, with both times set to the same fixed timestamp
            // string.
            GroupListModel contact = new GroupListModel(image_uri, name, phoneNumber, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01");
            groupContactList.add(contact);
            // Sorted by name.
            Collections.sort(groupContactList, new Comparator<GroupListModel>() {
                @Override
                public int compare(GroupListModel lhs, GroupListModel rhs) {
                    return lhs.getGroupName().compareTo(rhs.getGroupName());
                }
            });
        }
        // Closed once every row is read; the cursor is not used afterwards.
        phones.close();

        // Drop entries whose number an earlier entry already has: A(111), A(111), B(111) keeps
        // only the first A(111).
        List<GroupListModel> listWithoutDuplicates  = new ArrayList<>();
        Set<String> numbers = new HashSet<>();

        for ( int i = 0; i <groupContactList.size(); i++)
        {
            GroupListModel element = groupContactList.get(i);

            String number = element.getContactNum();

            // Set.add returns false for a number already seen. Because the list is sorted by name,
            // the entry kept for a shared number is the one whose name sorts first.
            if (numbers.add(number))
                listWithoutDuplicates.add(element);
        }
        // The same list object is refilled rather than replaced, so the index click handler sees
        // the deduplicated contents.
        groupContactList.clear();
        groupContactList.addAll(listWithoutDuplicates);

        // The adapter is built only after deduplication, so it never shows a repeated number.
        selectGroupAdapter = new SelectGroupAdapter(this, groupContactList);
        rvContactGroup.setAdapter(selectGroupAdapter);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the dialog 750 ms after the list is set, well before the 10-second
                // fallback from onCreate.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 750);
            }
        });
    }

    private void setEtSearch() {

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // Each change filters on the whole current text, not only the characters just
                // typed.
                selectGroupAdapter.getFilter().filter(query.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Finds the dialing code for the SIM's country. Each CountryCodes entry holds a code and an
     * ISO separated by a comma. The first entry whose trimmed ISO equals the upper-cased SIM
     * country supplies the code. With no match the result is empty, so only "+" goes before the
     * digits.
     */
    public String GetCountryZipCode(){
        String CountryID = "";
        String CountryZipCode ="";

        TelephonyManager manager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is upper-cased before comparing, so resource entries match only if their
        // ISO codes are upper-case.
        CountryID= manager.getSimCountryIso().toUpperCase();
        String[] countryCodes=this.getResources().getStringArray(R.array.CountryCodes);
        for(String entry:countryCodes){
            // Index 0 is the dialing code and index 1 the ISO; an entry with no comma would throw
            // when index 1 is read.
            String[] codeAndIso=entry.split(",");
            if(codeAndIso[1].trim().equals(CountryID.trim())){
                CountryZipCode=codeAndIso[0];
                break;
            }
        }
        return CountryZipCode;
    }
}
