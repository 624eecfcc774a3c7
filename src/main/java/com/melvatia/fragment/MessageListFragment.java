package com.melvatia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.activity.EditMessageActivity;
import com.melvatia.adapter.MsgListAdapter;
import com.melvatia.model.MessageModel;
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MessageListFragment";
    private View rootView;
    private List<MessageModel> msgList = new ArrayList<>();
    private List<SelectContactM> contactList = new ArrayList<>();
    private List<UserMessageM> userMessageMS = new ArrayList<>();
    private RecyclerView rvMessage;
    private boolean countryCodeWasAdded;
    private RelativeLayout rel_itemContainer;
    private RelativeLayout rel_GenMsgLayout;
    private SharedPreferences prefs;
    private String userId = "";
    private DatabaseReference messageDatabase;
    private DatabaseReference addMessageDatabase;
    private TextView tv_msgHeadingCustom;
    private TextView tv_msgHeading;
    private TextView tvMsg;
    private Switch switch_msg;
    private ImageView iv_msg_icon;
    private ImageView ivMore;
    private RelativeLayout rlPopup;
    private RelativeLayout rel_no_msg;
    private RelativeLayout rel_msg_list;
    private RelativeLayout rlSearch;
    private ValueEventListener msgEventListener;
    private MsgListAdapter msgListAdapter;
    private TextView tvCreate;
    private EditText etSearchMsg;

    public static MessageListFragment fragment;

    /**
     * The new instance is recorded in the static field. getInstance returns that instance, or a
     * fresh unrecorded one when none exists, so repeated calls before newInstance each return a
     * different object.
     */
    public static MessageListFragment newInstance() {
        fragment = new MessageListFragment();
        return fragment;
    }

    public static MessageListFragment getInstance() {
        if (fragment == null) {
            return new MessageListFragment();
        } else {
            return fragment;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        prefs = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        userId = prefs.getString("USER_ID", "");
        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        Utils.hideKeyboard(getActivity());
        init();
        setEtSearchMsg();
        return rootView;
    }

    //init method to set the intial widget values
    private void init() {
        // To check whether user is currently on this home screen or not
        MyApplication.getInstance().setMessageFrag(true);
        userMessageMS = new ArrayList<>();
        rel_GenMsgLayout = rootView.findViewById(R.id.rel_GenMsgLayout);
        rel_itemContainer = rootView.findViewById(R.id.rel_itemContainer);
        rlPopup = rootView.findViewById(R.id.rlPopup);
        tv_msgHeading = rootView.findViewById(R.id.tv_msgHeading);
        tvMsg = rootView.findViewById(R.id.tvMsg);
        iv_msg_icon = rootView.findViewById(R.id.iv_msg_icon);
        ivMore = rootView.findViewById(R.id.ivMore);
        switch_msg = rootView.findViewById(R.id.switch_msg);
        tv_msgHeadingCustom = rootView.findViewById(R.id.tv_msgHeadingCustom);
        rel_no_msg = rootView.findViewById(R.id.rel_no_msg);
        rel_msg_list = rootView.findViewById(R.id.rel_msg_list);
        tvCreate = rootView.findViewById(R.id.tvCreate);
        etSearchMsg = rootView.findViewById(R.id.etSearchMsg);
        rlSearch = rootView.findViewById(R.id.rlSearch);

        etSearchMsg.setOnClickListener(this);
        rel_msg_list.setOnClickListener(this);

        tvCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.getInstance().setPopup();
            }
        });
        // msgList is a field, so a recreated view shows the previous list until the next snapshot
        // arrives. On first creation it is empty and the empty state is shown.
        if (msgList.size() == 0) {
            rlSearch.setVisibility(View.GONE);
            rel_no_msg.setVisibility(View.VISIBLE);
            rel_msg_list.setVisibility(View.GONE);
        } else {
            rlSearch.setVisibility(View.VISIBLE);
            rel_no_msg.setVisibility(View.GONE);
            rel_msg_list.setVisibility(View.VISIBLE);
        }
        rvMessage = rootView.findViewById(R.id.rvMessage);
        rvMessage.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        msgListAdapter = new MsgListAdapter(getActivity(), msgList, rvMessage);
        rvMessage.setAdapter(msgListAdapter);
        rvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
            }
        });
    }

    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            //To display progress dialog
            Utils.showTransparentDialog(getActivity());
        }
        msgEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Every change delivers the whole messages node for this user, so both lists
                    // are rebuilt from scratch. Without clearing them, each update would append
                    // another copy of every message.
                    userMessageMS.clear();
                    msgList.clear();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        UserMessageM userMessageM = postSnapshot.getValue(UserMessageM.class);
                        userMessageMS.add(userMessageM);
                    }
                    for (int i = 0; i < userMessageMS.size(); i++) {
                        UserMessageM userMessageM = userMessageMS.get(i);
                        String messageType = userMessageM.getMessageType();
                        System.out.println("messageType: " + messageType);
                        // A per-message try means one bad entry does not stop the rest. A null
                        // type makes the String switch throw a NullPointerException, which is
                        // caught here. Types other than the four cases are ignored.
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            switch (messageType) {
                                case "GENERAL":
                                    // The created flags are only ever set to true by this
                                    // listener, never cleared.
                                    editor.putBoolean("IS_GENERAL_MESSAGE_CREATED", true);
                                    editor.apply();
                                    // The general message's contacts, id and text are kept in the
                                    // application object for use elsewhere.
                                    MyApplication.getInstance().setGeneralMessageContacts(userMessageM.getUserMessageContacts());
                                    MyApplication.getInstance().setIsGeneralMessageCreated(true);
                                    MyApplication.getInstance().setGeneralMessageId(userMessageM.getMessageId());
                                    MyApplication.getInstance().setGeneralMessage(userMessageM.getMessage());
                                    break;

                                case "SKYPE":
                                    editor.putBoolean("IS_SKYPE_MESSAGE_CREATED", true);
                                    editor.apply();
                                    MyApplication.getInstance().setSkypeMessageId(userMessageM.getMessageId());
                                    break;

                                case "WHATSAPP":
                                    editor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED", true);
                                    editor.apply();
                                    MyApplication.getInstance().setWhatsAppMessageId(userMessageM.getMessageId());
                                    break;

                                case "FACEBOOK":
                                    editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", true);
                                    editor.apply();
                                    MyApplication.getInstance().setFacebookMessageId(userMessageM.getMessageId());
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (UserMessageM userMessageM : userMessageMS) {
                        String userId = userMessageM.getUserId();
                        String messageId = userMessageM.getMessageId();
                        String message = userMessageM.getMessage();
                        String messageType = userMessageM.getMessageType();
                        boolean isOn = userMessageM.isOn();
                        List<UserMessageContacts> userMessageContacts = userMessageM.getUserMessageContacts();
                        MessageModel messageModel = new MessageModel(userId, messageId, message, messageType, isOn, userMessageContacts, userMessageM.getDate(), userMessageM.getForGroup(), userMessageM.getAssociatedGroupId());
                        msgList.add(messageModel);
                    }
                    List<MessageModel> genList = new ArrayList<>();
                    // Moves the first GENERAL message to index 0, so the header row's text, switch
                    // and popup below can read msgList.get(0). The loop stops right after the
                    // removal, so the index shift caused by remove is never walked over. Any
                    // further GENERAL entries stay where they were.
                    for (int i = 0; i < msgList.size(); i++) {
                        MessageModel messageModel = msgList.get(i);
                        String message_type = messageModel.getMessageType();
                        if (message_type.equals("GENERAL")) {
                            genList.add(messageModel);
                            msgList.remove(messageModel);
                            break;
                        }
                    }
                    if (genList.size() != 0) {
                        msgList.add(0, genList.get(0));
                    }
                    if (msgList.size() == 0) {
                        rlSearch.setVisibility(View.GONE);
                        rel_no_msg.setVisibility(View.VISIBLE);
                        rel_msg_list.setVisibility(View.GONE);
                    } else {
                        rlSearch.setVisibility(View.VISIBLE);
                        rel_no_msg.setVisibility(View.GONE);
                        rel_msg_list.setVisibility(View.VISIBLE);
                    }
                    // This flag is set either by the GENERAL case above or by
                    // createGeneralMessage. apply() updates the in-memory preferences at once, so
                    // this read sees a flag set moments earlier.
                    boolean isGeneralMsgExists = prefs.getBoolean("IS_GENERAL_MESSAGE_CREATED", false);
                    if (isGeneralMsgExists) {
                        tv_msgHeading.setVisibility(View.VISIBLE);
                        tv_msgHeading.setText(getString(R.string.gen_msgHeading));
                        // Index 0 holds the general message after the reordering above, whenever
                        // the snapshot contains one.
                        tvMsg.setText(msgList.get(0).getMessage());
                        iv_msg_icon.setVisibility(View.GONE);
                        if (msgList.get(0).isOn()) {
                            switch_msg.setChecked(true);
                        } else {
                            switch_msg.setChecked(false);
                        }
                        // A fresh listener is installed on each data change. It reads msgList at
                        // toggle time, so it writes back the current first entry with the new on
                        // state.
                        switch_msg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                MessageModel messageModel = msgList.get(0);
                                messageModel.setOn(isChecked);
                                String userId = messageModel.getUserId();
                                String messageId = messageModel.getMessageId();
                                String message = messageModel.getMessage();
                                String messageType = messageModel.getMessageType();
                                String messageDate = messageModel.getDate();
                                String forGroup = messageModel.getForGroup();
                                String associatedGroupId = messageModel.getAssociatedGroupId();
                                updateDatabase(userId, messageId, message, messageType, isChecked, messageModel.getUserMessageContacts(), messageDate, forGroup, associatedGroupId);
                            }
                        });
                        rlPopup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupEdit(v, msgList.get(0).getUserId(), msgList.get(0).getMessageId(), msgList.get(0).getMessage(), msgList.get(0).getMessageType(), msgList.get(0).isOn(), msgList.get(0).getUserMessageContacts());
                            }
                        });

                        rel_GenMsgLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.hideKeyboard(getActivity());
                            }
                        });

                        if (msgList.size() > 1) {
                            tv_msgHeadingCustom.setVisibility(View.VISIBLE);
                            tv_msgHeadingCustom.setText(getString(R.string.cust_msgHeading));
                        } else {
                            tv_msgHeadingCustom.setVisibility(View.GONE);
                        }
                        // To set messages in application class
                        MyApplication.getInstance().setUserMsgsList(msgList);
                        // To set reorder icon visibility
                        HomeFragment homeFragment = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("HomeFragment");
                        homeFragment.setReOrderIconVisibility();
                    }
                    msgListAdapter.notifyDataSetChanged();
                    // With no general message recorded, device contacts are read and a default
                    // general message is written. The flag is set in the same call that writes it,
                    // so later snapshots take the other branch and the default is created once.
                    if (!isGeneralMsgExists) {
                        getContactList();
                    } else {
                        System.out.println("General Message is Already Created......");
                    }
                    // The activity may be gone by the time a snapshot arrives. In that case hiding
                    // the dialog is skipped here and left to onPause.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is hidden 750 ms after the list has been updated.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.hideTransparentProgressDialog();
                                    }
                                }, 750L);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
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
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
                // On a cancelled read the dialog is still hidden after the same 750 ms delay, so
                // it never stays up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 750L);
            }
        };
        // The listener is added in onStart and removed in onStop, so only one is active while the
        // fragment is started.
        messageDatabase.addValueEventListener(msgEventListener);
        // This is a fallback: the dialog is hidden after 10 seconds even if neither callback
        // arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
            }
        }, 10000);
    }

    private void updateDatabase(final String userId, final String messageId, final String message, final String messageType, final boolean isOn, final List<UserMessageContacts> userMessageContacts, final String date, final String forGroup, final String associatedGroupId) {
        // setValue replaces the whole node at messages/<userId>/<messageId>. That is why every
        // field is passed back, not only the on state.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId);
        UserMessageM userMessageM = new UserMessageM(userId, messageId, message, messageType, isOn, userMessageContacts, date, forGroup, associatedGroupId);
        databaseReference.setValue(userMessageM);
    }

    private void popupEdit(View view, final String userId, final String messageId, final String message, final String messageType, final boolean isOn, final List<UserMessageContacts> userMessageContacts) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        try {
            // Reflection reaches the popup's internal helper to force icons to show. If the field
            // or method is absent, the exception is caught and the menu shows without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.getMenuInflater().inflate(R.menu.menu_general_message, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by title text against the edit string. Any other item is
                // consumed without action.
                if (item.getTitle().equals(getString(R.string.edit))) {
                    MyApplication.getInstance().setUserMessageContacts(userMessageContacts);
                    MyApplication.getInstance().setEditMessageId(messageId);
                    MyApplication.getInstance().setMsgOn(isOn);
                    MyApplication.getInstance().setEditMessageType(messageType);
                    Intent intent = new Intent(getActivity(), EditMessageActivity.class);
                    intent.putExtra("Message", message);
                    startActivity(intent);
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // To check whether user is currently on this home screen or not
        MyApplication.getInstance().setMessageFrag(true);
        // Each resume schedules the same 10-second fallback hide as onStart.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
            }
        }, 10000);
    }

    //  to create a default general message and store it in the database
    public void createGeneralMessage() {
        List<UserMessageContacts> userMsgContacts = new ArrayList<>();
        for (SelectContactM selectContactM : contactList) {
            userMsgContacts.add(new UserMessageContacts(selectContactM.getName(), selectContactM.getContactNumber(), selectContactM.getImage(), selectContactM.getStartTime(), selectContactM.getEndTime()));
        }
        // The push() key is generated on the client and used both as the node key and as
        // messageId. This keeps later writes in updateDatabase on the same node.
        String key = addMessageDatabase.push().getKey();
        // The default message starts switched on, with forGroup "No" and an empty associated group
        // id.
        UserMessageM userMessageM = new UserMessageM(userId, key, "Busy in a meeting.", "GENERAL", true, userMsgContacts, Utils.getCurrentDateTime(), "No", "");
        addMessageDatabase.child(key).setValue(userMessageM);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_GENERAL_MESSAGE_CREATED", true);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.etSearchMsg:
                // The search watcher is added once, in onCreateView.
                break;

            case R.id.rel_msg_list:
                //to close the keypad
                Utils.hideKeyboard(getActivity());
                break;
        }
    }

    // to set edit text after text changed listener to search message
    private void setEtSearchMsg() {
        etSearchMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change re-filters the adapter with the full current text of the field.
                msgListAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    //  to get the contacts from mobile phone's content provider
    public void getContactList() {
        contactList = new ArrayList<>();
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            String name = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // To retrieve contact image
            String photo_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            System.out.println("id :" + id + "Contact1 : " + name + ", Number " + phoneNumber + ", image_uri " + photo_uri);
            if (photo_uri != null) {
                Uri my_Uri = Uri.parse(photo_uri);
                System.out.println(my_Uri);
            }
            String phone;
            // Numbers written with a leading "+" keep all their digits, for example "+1
            // 555-123-4567" becomes "+15551234567". Other numbers get "+", then the SIM country
            // code, then their digits.
            if (phoneNumber.startsWith("+")) {
                countryCodeWasAdded = true;
            }
            // All non-digit characters are stripped, including the "+", whose presence was
            // recorded just above.
            phone = phoneNumber.replaceAll("[\\D]", "");
            if (phone != null) {
                if (!countryCodeWasAdded) {
                    // Without a leading "+", only the last 10 digits are kept. For example
                    // "0015551234567" (13 digits) becomes "5551234567" before the country code is
                    // prefixed. Numbers of 10 digits or fewer are kept whole.
                    if (phone.length() > 10) {
                        phone = phone.substring(phone.length() - 10);
                    }
                    phone = "+" + GetCountryZipCode() + phone;
                }
            }
            // The flag is a field, so it is reset here to keep one contact's "+" from affecting
            // the next row.
            if (countryCodeWasAdded) {
                phone = "+" + phone;
                countryCodeWasAdded = false;
            }
            System.out.println("Final Number is: " + phone);
            contactList.add(new SelectContactM(name, phone, photo_uri, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", MyApplication.getInstance().getAddMessageType()));
            // The list is re-sorted by name after every add. Collections.sort is stable, so
            // contacts with equal names keep their cursor order, and the duplicate check below
            // depends on that ordering.
            Collections.sort(contactList, new Comparator<SelectContactM>() {
                public int compare(SelectContactM contactInfo, SelectContactM contactInfo1) {
                    return contactInfo.getName().compareTo(contactInfo1.getName());
                }
            });
        }
        cursor.close();
        // To remove duplicate contacts from Contacts List
        List<SelectContactM> updatedContactList = new ArrayList<>();
        // An entry whose number an earlier entry already has is dropped. For example A:111,
        // B:222, C:111 keeps A and B.
        Set<String> numbers = new HashSet<>();
        for (int i = 0; i < contactList.size(); i++) {
            String contactNumber = contactList.get(i).getContactNumber();
            if (numbers.add(contactNumber)) {
                updatedContactList.add(contactList.get(i));
            }
        }
        contactList.clear();
        contactList.addAll(updatedContactList);
        // The default general message includes every contact that survives deduplication.
        createGeneralMessage();
    }

    // to get the country code from user's phone
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM ISO is upper-cased to match the array entries. Without a SIM this may be empty
        // and match nothing.
        CountryID = telephonyManager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            String[] codeAndIso = entry.split(",");
            // Both sides are trimmed, so spaces around the comma in array entries still match.
            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                break;
            }
        }
        return CountryZipCode;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is hidden whenever the fragment pauses, so it does not remain over another
        // screen.
        Utils.hideTransparentProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // To remove database event
        try {
            // Removing the listener stops updates while stopped, and onStart adds it back. The
            // catch keeps a failed removal from escaping the lifecycle call.
            messageDatabase.removeEventListener(msgEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // To remove database event
        try {
            // The removal is repeated here. Any failure is caught, as in onStop.
            messageDatabase.removeEventListener(msgEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
