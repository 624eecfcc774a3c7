/*
 * Loads the device's phone contacts, turns each number into international form, and shows them as
 * a name-sorted, de-duplicated list with a search box and a tappable letter index. Tapping Done
 * takes the contacts selected in MyApplication and copies the user's saved messages, then deletes
 * the user's whole "messages" node in Firebase. After 750 ms, addOldMsgs writes the first saved
 * message back under its old id. It then runs goToHome on a worker thread to write the new entry
 * or entries for the selection, and writes the remaining saved messages under fresh keys. A second
 * later it opens HomeActivity on a cleared task. The steps share messageModels,
 * userMessageContacts, prefs and addMessageDatabase.
 */
package com.melvatia.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.activity.HomeActivity;
import com.melvatia.adapter.CharacterAdapter;
import com.melvatia.adapter.ContactListAdapter;
import com.melvatia.model.CharactersM;
import com.melvatia.model.MessageModel;
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListFragment extends Fragment implements View.OnClickListener {
    /**
     * Set only by newInstance; getInstance returns it, or else builds a fresh fragment without
     * storing it.
     */
    public static ContactListFragment fragment=null;
    private TextView tvDone;
    private RecyclerView rvContact;
    /**
     * Bound to the adapter after sorting and de-duplication; the letter index looks up scroll
     * positions by index in this list.
     */
    private List<SelectContactM> contactList = new ArrayList<>();
    private List<CharactersM> charactersMS;
    private ContactListAdapter contactListAdapter;
    /**
     * Per-row flag, used only inside the getContactList loop and reset to false after each row.
     */
    private boolean countryCodeWasAdded;
    private EditText etSearchContact;
    /**
     * Copy of the saved messages taken on Done, so they can be written again after the node is
     * deleted.
     */
    private List<MessageModel> messageModels=new ArrayList<>();
    private View rootView;
    private ListView fruitList;
    private CharacterAdapter characterAdapter;
    private SharedPreferences prefs;
    private String userId = "";
    private DatabaseReference addMessageDatabase;
    /**
     * Rebuilt by goToHome from the selection; onPostExecute later reassigns it to each saved
     * message's own contacts.
     */
    private List<UserMessageContacts> userMessageContacts = new ArrayList<>();
    private String transfer="";

    public static ContactListFragment newInstance() {
        fragment=new ContactListFragment();
        return fragment;
    }
    public static ContactListFragment getInstance(){
        if(fragment==null){
            return new ContactListFragment();
        }else{
            return fragment;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.fragment_contact_list, container, false);
        prefs = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        userId = prefs.getString("USER_ID", null);
        // Every write in this class, and the delete in clearDatabaseFirst, goes under
        // messages/<userId>.
        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        // init must run first, because getContactList binds its adapter to rvContact, which init
        // looks up.
        init();
        getContactList();
        setEtSearchContact();
        return rootView;
    }

    /**
     * Initialization of all views
     */
    private void init(){
        charactersMS = new ArrayList<>();

        etSearchContact = rootView.findViewById(R.id.etSearchContact);
        tvDone=rootView.findViewById(R.id.tvDone);

        etSearchContact.setOnClickListener(this);
        tvDone.setOnClickListener(this);

        rvContact=rootView.findViewById(R.id.rvContact);
        rvContact.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));


        // One index row is made per string in this array, in array order.
        String[] letters = getResources().getStringArray(R.array.fruits_array);
        fruitList = (ListView) rootView.findViewById(R.id.list_fruits);

        for (String letter : letters) {
            charactersMS.add(new CharactersM(letter));
        }

        characterAdapter = new CharacterAdapter(getActivity(), charactersMS);
        fruitList.setAdapter(characterAdapter);
        fruitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String character = charactersMS.get(position).getCharacter();

                for(int i=0;i<contactList.size();i++){
                    SelectContactM contactM=contactList.get(i);
                    // startsWith is case-sensitive, so "a" does not match "Alice"; the first match
                    // in sorted order wins, and with no match nothing scrolls.
                    if(contactM.getName().startsWith(character)){
                        // Targets two rows past the first match: a match at index 5 scrolls to
                        // position 7.
                        rvContact.smoothScrollToPosition(i+2);
                        break;
                    }
                }

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.etSearchContact) {
            // The search watcher is added once, in onCreateView.
        } else if (id == R.id.tvDone) {
            List<SelectContactM> mainContactMsgList = MyApplication.getInstance().getSelectedContactMsgList();

            if (mainContactMsgList == null || mainContactMsgList.size() == 0) {
                Toast.makeText(getActivity(), getString(R.string.please_select_contact), Toast.LENGTH_SHORT).show();
            } else {
                // Done works once: a second tap would copy and write everything again.
                tvDone.setOnClickListener(null);
                // addAll copies the element references into this class's own list, so clearing the
                // app's list later (in clearDatabaseFirst) leaves this copy intact.
                messageModels.addAll(MyApplication.getInstance().getUserMsgsList());
                System.out.println("List Size is: " + messageModels.size());
                clearDatabaseFirst();
            }
        }
    }

    public void goToHome() {

        // Both this and messageType read getAddMessageType, so they always hold the same value.
        String messageModeSelection = MyApplication.getInstance().getAddMessageType();
        List<SelectContactM> mainContactMsgList = MyApplication.getInstance().getSelectedContactMsgList();

        userMessageContacts = new ArrayList<>();
        boolean alreadyHavingCode = false;

        for (SelectContactM contact : mainContactMsgList) {

            String phoneNumber = contact.getContactNumber();
            if (phoneNumber.startsWith("+")) {
                alreadyHavingCode = true;
            } else {
                alreadyHavingCode = false;
            }
            // Strips every non-digit: "+34 612-345-678" becomes "34612345678", with the flag set
            // because of the leading "+".
            String finalPhoneNumber = phoneNumber.replaceAll("[\\D]", "");


            // Numbers without a country code keep their last 10 digits and get the SIM's country code
            if (finalPhoneNumber != null && alreadyHavingCode == false) {
                // A number with no "+", such as "0015551234567" (13 digits), keeps its last 10:
                // "5551234567".
                if (finalPhoneNumber.length() > 10) {
                    finalPhoneNumber = finalPhoneNumber.substring(finalPhoneNumber.length() - 10);
                }

                // If the SIM's entry in CountryCodes is "34,ES", "5551234567" becomes
                // "+345551234567".
                finalPhoneNumber = "+" + GetCountryZipCode() + finalPhoneNumber;

            }

            if (alreadyHavingCode == true) {
                // A number that came with "+" only gets the "+" back: "34612345678" becomes
                // "+34612345678".
                finalPhoneNumber = "+" + finalPhoneNumber;
                alreadyHavingCode = false;
            }

            System.out.println("Final Number is: " + finalPhoneNumber);

            userMessageContacts.add(new UserMessageContacts(contact.getName(), finalPhoneNumber, contact.getImage(), contact.getStartTime(), contact.getEndTime()));
        }

        SharedPreferences.Editor editor = prefs.edit();

        String scheduledMessage = MyApplication.getInstance().getSelectedMessage();
        String messageType = MyApplication.getInstance().getAddMessageType();

        String creationDate = Utils.getCurrentDateTime();


        // Only these three types turn on a settings flag here; "ALL" is handled below, and any
        // other value sets nothing.
        switch (messageType) {
            case "CALL":
                editor.putBoolean("IS_SETTINGS_CALL_ON", true);
                editor.apply();
                break;
            case "MESSAGE":
                editor.putBoolean("IS_SETTINGS_TEXT_ON", true);
                editor.apply();
                break;
            case "FACEBOOK":
                editor.putBoolean("IS_SETTINGS_FB_ON", true);
                editor.apply();
                break;
        }


        if (!messageModeSelection.equals("ALL")) {
            String push_id = addMessageDatabase.push().getKey();
            // New entries are stored as on, with forGroup "No" and an empty associatedGroupId, and
            // carry every selected contact.
            UserMessageM addMessageModel = new UserMessageM(userId, push_id, scheduledMessage, messageType, true, userMessageContacts, creationDate, "No", "");
            addMessageDatabase.child(push_id).setValue(addMessageModel);
        } else {
            // "ALL" turns on both the text and call settings and writes two entries, one "CALL"
            // and one "MESSAGE".
            editor.putBoolean("IS_SETTINGS_TEXT_ON", true);
            editor.putBoolean("IS_SETTINGS_CALL_ON", true);
            editor.apply();
            boolean isFacebookMessageCreated = prefs.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
            // Whatever IS_FACEBOOK_MESSAGE_CREATED holds, both branches write the same two
            // entries.
            if (isFacebookMessageCreated) {
                String push_id = addMessageDatabase.push().getKey();
                UserMessageM addMessageModel = new UserMessageM(userId, push_id, scheduledMessage, "CALL", true, userMessageContacts, creationDate, "No", "");
                addMessageDatabase.child(push_id).setValue(addMessageModel);

                String push_id2 = addMessageDatabase.push().getKey();
                UserMessageM addMessageModel2 = new UserMessageM(userId, push_id2, scheduledMessage, "MESSAGE", true, userMessageContacts, creationDate, "No", "");
                addMessageDatabase.child(push_id2).setValue(addMessageModel2);

            } else {
                String push_id = addMessageDatabase.push().getKey();
                UserMessageM addMessageModel = new UserMessageM(userId, push_id, scheduledMessage, "CALL", true, userMessageContacts, creationDate, "No", "");
                addMessageDatabase.child(push_id).setValue(addMessageModel);

                String push_id2 = addMessageDatabase.push().getKey();
                UserMessageM addMessageModel2 = new UserMessageM(userId, push_id2, scheduledMessage, "MESSAGE", true, userMessageContacts, creationDate, "No", "");
                addMessageDatabase.child(push_id2).setValue(addMessageModel2);
            }

        }
    }

    private void setEtSearchContact() {
        // The filter runs on every text change. contactListAdapter is assigned in getContactList
        // during onCreateView, just before this.
        etSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contactListAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Queries every phone row synchronously on the calling thread. Each number gets the same
     * normalisation as in goToHome. The list is then sorted by name and repeated numbers
     * are removed, before it is saved as JSON and bound to the adapter.
     */
    public void getContactList() {

        if (getActivity() != null) {
            Utils.showTransparentDialog(getActivity());
        }
        Set<String> contactIds = new HashSet<>();
        contactList.clear();
        ContentResolver cr = getActivity().getContentResolver();
        // A null projection returns every column; the rows are phone numbers, so a contact with
        // two numbers gives two rows.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        while (cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String image_uri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            contactIds.add(number);

            System.out.println("id :" + id + "Contact1 : " + name + ", Number " + number + ", image_uri " + image_uri);

            if (image_uri != null)
                System.out.println(Uri.parse(image_uri));


            String finalNumber = "";
            // Same normalisation as in goToHome: "(555) 123-4567" has 10 digits and no "+", so
            // with country code 34 it becomes "+345551234567".
            if (number.startsWith("+")) {
                countryCodeWasAdded = true;
            } else {
                countryCodeWasAdded = false;
            }

            finalNumber = number.replaceAll("[\\D]", "");


            // Numbers without a country code keep their last 10 digits and get the SIM's country code
            if (finalNumber != null && countryCodeWasAdded == false) {
                if (finalNumber.length() > 10) {
                    finalNumber = finalNumber.substring(finalNumber.length() - 10);
                }

                finalNumber = "+" + GetCountryZipCode() + finalNumber;

            }

            if (countryCodeWasAdded == true) {
                finalNumber = "+" + finalNumber;
                countryCodeWasAdded = false;
            }

            System.out.println("Final Number is: " + finalNumber);

            // Each contact starts unselected, with the same fixed start and end time and the
            // current add-message type.
            contactList.add(new SelectContactM(name, finalNumber, image_uri, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", MyApplication.getInstance().getAddMessageType()));


            // Name order uses String.compareTo, which is case-sensitive, so "Zoe" sorts before
            // "adam".
            Collections.sort(contactList, new Comparator<SelectContactM>(){
                public int compare (SelectContactM s1, SelectContactM s2) {
                    return s1.getName().compareTo(s2.getName());
                }
            });


        }
        cur.close();


        // Drop entries whose number an earlier entry already has
        List<SelectContactM> selectContactMList = new ArrayList<SelectContactM>();
        Set<String> numbers = new HashSet<>();
        for (int i = 0; i < contactList.size(); i++) {
            SelectContactM selectContactM = contactList.get(i);
            String num = selectContactM.getContactNumber();

            if (numbers.add(num))
                selectContactMList.add(selectContactM);
        }

        contactList.clear();
        contactList.addAll(selectContactMList);

        // Saves the final list under CONTACT_LIST as a JSON array of {name, contact_number}
        // objects.
        try {
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < contactList.size(); i++) {
                SelectContactM selectContactM = contactList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", selectContactM.getName());
                jsonObject.put("contact_number", selectContactM.getContactNumber());

                jsonArray.put(jsonObject);
            }
            String json = jsonArray.toString();

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("CONTACT_LIST", json);
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter gets the same list instance, so the letter-index positions match the rows it
        // shows.
        contactListAdapter = new ContactListAdapter(getActivity(), contactList, rvContact);
        rvContact.setAdapter(contactListAdapter);

        // The progress dialog shown at the start is hidden 750 ms after the list is bound.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideTransparentProgressDialog();
                        }
                    }, 750);

                }
            });
        }
    }

    /**
     * Maps the SIM's country to a dialling code by matching the ISO part of each "code,iso" entry
     * in CountryCodes.
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lowercase ISO code, so it is uppercased to match the entries.
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            // An entry without a comma makes codeAndIso[1] throw ArrayIndexOutOfBoundsException.
            String[] codeAndIso = entry.split(",");
            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                break;
            }
        }
        // Returns an empty string when no entry matches, so callers then produce "+" followed by
        // just the digits.
        return CountryZipCode;
    }


    private void clearDatabaseFirst(){
        // Deletes every message the user has, not only ones tied to the current selection.
        FirebaseDatabase.getInstance().getReference("messages").child(userId).removeValue();

        Handler handler=new Handler();
        // The rewrite begins 750 ms after the delete is issued; the app's message list is cleared
        // only then, once messageModels holds its copy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().getUserMsgsList().clear();
                new addOldMsgs().execute();
            }
        },750);
    }

    /**
     * Each step runs on its own thread: onPreExecute and onPostExecute on the UI thread, and
     * doInBackground on a worker thread.
     */
    private class addOldMsgs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The user may have left the screen during the delay; the messages are written anyway.
            if (getActivity() != null) {
                Utils.showTransparentDialog(getActivity());
            }

            // Only the first saved message keeps its original id; an empty list skips this write.
            if (!messageModels.isEmpty()) {
                UserMessageM addMessageModel = new UserMessageM(userId,messageModels.get(0).getMessageId(),messageModels.get(0).getMessage(),
                        messageModels.get(0).getMessageType(),messageModels.get(0).isOn(),messageModels.get(0).getUserMessageContacts(),
                        messageModels.get(0).getDate(),messageModels.get(0).getForGroup(),messageModels.get(0).getAssociatedGroupId());
                addMessageDatabase.child(messageModels.get(0).getMessageId()).setValue(addMessageModel);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // goToHome runs off the UI thread; it reads app state and prefs and writes to
            // Firebase, touching no views.
            goToHome();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Starts at 1 because index 0 was written in onPreExecute; the rest get new push keys,
            // so their ids change.
            for(int i=1;i<messageModels.size();i++){
                String push_id2 = addMessageDatabase.push().getKey();
                String messeg = messageModels.get(i).getMessage();
                String messegType = messageModels.get(i).getMessageType();
                String messegDate = messageModels.get(i).getDate();
                String forGroup = messageModels.get(i).getForGroup();
                String associatedGroupId = messageModels.get(i).getAssociatedGroupId();
                boolean on = messageModels.get(i).isOn();
                // Overwrites the field goToHome filled; by this point goToHome has finished.
                userMessageContacts=messageModels.get(i).getUserMessageContacts();


                UserMessageM addMessageModel2 = new UserMessageM(userId, push_id2, messeg, messegType, on, userMessageContacts, messegDate, forGroup, associatedGroupId);
                addMessageDatabase.child(push_id2).setValue(addMessageModel2);

            }

            if(getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Utils.hideTransparentProgressDialog();
                                // Nothing to open once the user has left the screen.
                                if (getActivity() == null) return;
                                Intent intent = new Intent(getActivity(), HomeActivity.class);
                                intent.putExtra(transfer, "CART");
                                // NEW_TASK with CLEAR_TASK removes the existing back stack, so
                                // this HomeActivity becomes the only activity in the task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }, 1000);

                    }
                });
            }

        }
    }
}
