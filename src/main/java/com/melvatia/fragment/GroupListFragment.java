/*
 * Shows the signed-in user's groups from the Firebase "groups/<userId>" node in a searchable list,
 * and writes group messages to "messages/<userId>". onCreateView builds both database references
 * from the stored USER_ID. init then binds the views and hands the shared userGroupsMS list to
 * GroupListAdapter, and setEtSearch routes typed text to that adapter's filter. onStart attaches a
 * value listener that refills the same list in place and switches between the empty-state layout
 * and the list; onStop and onDestroy detach it. goToHome turns the message type, text and contacts
 * held in MyApplication into records pushed under new keys.
 */
package com.melvatia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.UserGroupsM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.adapter.GroupListAdapter;
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only by newInstance; getInstance returns it when set, so callers reach the same fragment
     * that newInstance created.
     */
    public static GroupListFragment fragment;
    private View rootView;
    private RelativeLayout rlGrpList, rlSearch;
    private RelativeLayout rlNoGroup;
    private EditText etSearch;
    private TextView tvCreate;
    private GroupListAdapter groupListAdapter;
    private DatabaseReference groupsDatabase, addMessageDatabase;
    private ValueEventListener groupEventListener;
    /**
     * Shared by reference with GroupListAdapter once init builds the adapter, so after that point
     * it is cleared and refilled in place rather than reassigned, or the adapter would keep
     * showing a stale list.
     */
    private List<UserGroupsM> userGroupsMS = new ArrayList<>();
    private List<UserMessageContacts> generalContacts = new ArrayList<>();
    private List<UserMessageM> userMessageMS = new ArrayList<>();

    private static final String TAG = "GroupListFragment";

    /**
     * instance initialize
     *
     * @return fragment
     */
    public static GroupListFragment newInstance() {
        // Storing the new fragment in the static field makes later getInstance calls return this
        // same object.
        fragment = new GroupListFragment();
        return fragment;
    }

    /**
     * instance initialize
     *
     * @return stored fragment, or a new one if none was created
     */
    public static GroupListFragment getInstance() {
        // When newInstance was never called, a fresh fragment is returned without being stored, so
        // two such calls give two different objects.
        if (fragment == null)
            return new GroupListFragment();
        else
            return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_list, container, false);
        // USER_ID must already be saved in the MY_TEXT_BACK_DATA preferences, because both
        // database paths below are keyed by it.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);
        groupsDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userId);
        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        Utils.hideKeyboard(getActivity());
        // init must run before setEtSearch, since the search watcher uses the EditText and adapter
        // that init creates.
        init();
        setEtSearch();
        return rootView;
    }

    /**
     * init
     */
    private void init() {
        // The lists are recreated before the adapter is built, so each new view starts empty and
        // waits for the listener in onStart to fill userGroupsMS.
        userMessageMS = new ArrayList<>();
        generalContacts = new ArrayList<>();
        userGroupsMS = new ArrayList<>();
        etSearch = rootView.findViewById(R.id.etSearch);
        rlNoGroup = rootView.findViewById(R.id.rlNoGroup);
        rlGrpList = rootView.findViewById(R.id.rlGrpList);
        tvCreate = rootView.findViewById(R.id.tvCreate);
        rlSearch = rootView.findViewById(R.id.rlSearch);
        etSearch.setOnClickListener(this);
        tvCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragment.getInstance().goToGroupContact();
            }
        });

        // Because userGroupsMS was just recreated, this check takes the empty branch on each new
        // view: search bar and list hidden, empty-state layout shown until data arrives.
        if (userGroupsMS.size() == 0) {
            rlSearch.setVisibility(View.GONE);
            rlNoGroup.setVisibility(View.VISIBLE);
            rlGrpList.setVisibility(View.GONE);
        } else {
            rlSearch.setVisibility(View.VISIBLE);
            rlNoGroup.setVisibility(View.GONE);
            rlGrpList.setVisibility(View.VISIBLE);
        }

        /*Recycler view*/
        RecyclerView rvGroupList = rootView.findViewById(R.id.rvGroupList);
        rvGroupList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter holds a reference to userGroupsMS, and later changes reach the screen
        // through notifyDataSetChanged.
        groupListAdapter = new GroupListAdapter(getActivity(), getActivity(), userGroupsMS, rvGroupList);
        rvGroupList.setAdapter(groupListAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress dialog is hidden 750 ms after the first data or error callback, or by the
        // 10 second fallback at the end of this method if neither callback comes.
        if (getActivity() != null)
            Utils.showTransparentDialog(getActivity());
        // A new listener is made on each start and removed in onStop, so only one is attached
        // while the fragment is started.
        groupEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each callback carries the whole groups node, so the list is rebuilt from
                // scratch: a node with three child groups leaves exactly three entries.
                userGroupsMS.clear();
                for (DataSnapshot parentSnapshot : dataSnapshot.getChildren()) {
                    UserGroupsM userGroupsM = parentSnapshot.getValue(UserGroupsM.class);
                    userGroupsMS.add(userGroupsM);
                }

                // The same empty-or-list switch as in init, now driven by the loaded data.
                if (userGroupsMS.size() == 0) {
                    rlSearch.setVisibility(View.GONE);
                    rlNoGroup.setVisibility(View.VISIBLE);
                    rlGrpList.setVisibility(View.GONE);
                } else {
                    rlSearch.setVisibility(View.VISIBLE);
                    rlNoGroup.setVisibility(View.GONE);
                    rlGrpList.setVisibility(View.VISIBLE);
                }
                groupListAdapter.notifyDataSetChanged();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 750);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 750);
            }
        };
        groupsDatabase.addValueEventListener(groupEventListener);
        // This fallback runs whether or not any callback arrived, bounding the dialog to about 10
        // seconds from here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
            }
        }, 10000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etSearch:
                // The search watcher is added once, in onCreateView.
                break;
        }
    }

    /**
     * Search group from list
     */
    private void setEtSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = charSequence.toString();
                // Each keystroke passes the full current text to the adapter's Filter, which
                // Android runs asynchronously and publishes back on the main thread.
                groupListAdapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Go to home
     */
    public void goToHome(String groupId) {
        // The type is read twice from MyApplication, here and as type below. It must be non-null,
        // because both the switch on type and equals on addMessageType throw NullPointerException
        // on null.
        String addMessageType = MyApplication.getInstance().getAddMessageType();
        List<SelectContactM> selectedContactMsgList = MyApplication.getInstance().getSelectedContactMsgList();
        List<UserMessageContacts> contacts = new ArrayList<>();
        // Each selected contact is copied with its name, number, image and start and end times. An
        // empty selection yields an empty contacts list, which is still written.
        for (SelectContactM selectedContact : selectedContactMsgList) {
            UserMessageContacts contact = new UserMessageContacts(selectedContact.getName(), selectedContact.getContactNumber(), selectedContact.getImage(), selectedContact.getStartTime(), selectedContact.getEndTime());
            contacts.add(contact);
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);
        String message = MyApplication.getInstance().getSelectedMessage();
        String type = MyApplication.getInstance().getAddMessageType();
        String messageDateTime = Utils.getCurrentDateTime();
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = preferences.edit();
        // Turns on the preference flag that matches the type. Any other value, including ALL,
        // changes no flag in this switch.
        switch (type) {
            case "MESSAGE":
                sharedEditor.putBoolean("IS_SETTINGS_TEXT_ON", true);
                sharedEditor.apply();
                break;
            case "CALL":
                sharedEditor.putBoolean("IS_SETTINGS_CALL_ON", true);
                sharedEditor.apply();
                break;
            case "FACEBOOK":
                sharedEditor.putBoolean("IS_SETTINGS_FB_ON", true);
                sharedEditor.apply();
                break;
            case "SKYPE":
                sharedEditor.putBoolean("IS_SETTINGS_SKYPE_ON", true);
                sharedEditor.apply();
                break;
        }
        // A single type writes one record under a fresh push key, and that key is also stored
        // inside the record. ALL instead writes a CALL record and a MESSAGE record.
        if (!addMessageType.equals("ALL")) {
            Utils.hideTransparentProgressDialog();
            String key = addMessageDatabase.push().getKey();
            UserMessageM userMessageM = new UserMessageM(userId, key, message, type, true, contacts, messageDateTime, "Yes", groupId);
            addMessageDatabase.child(key).setValue(userMessageM);
        } else {
            // commit writes synchronously, so both flags are saved before the records are pushed.
            sharedEditor.putBoolean("IS_SETTINGS_TEXT_ON", true);
            sharedEditor.putBoolean("IS_SETTINGS_CALL_ON", true);
            sharedEditor.commit();
            // Whether or not IS_FACEBOOK_MESSAGE_CREATED is set, a CALL record and then a MESSAGE
            // record are pushed, each with its own key and the same text, contacts, time and
            // groupId.
            boolean isFacebookMessageCreated = sharedPreferences.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
            if (isFacebookMessageCreated) {
                String key = addMessageDatabase.push().getKey();
                UserMessageM userMessageM = new UserMessageM(userId, key, message, "CALL", true, contacts, messageDateTime, "Yes", groupId);
                addMessageDatabase.child(key).setValue(userMessageM);
                String msgKey = addMessageDatabase.push().getKey();
                UserMessageM userMessageM1 = new UserMessageM(userId, msgKey, message, "MESSAGE", true, contacts, messageDateTime, "Yes", groupId);
                addMessageDatabase.child(msgKey).setValue(userMessageM1);
            } else {
                String key = addMessageDatabase.push().getKey();
                UserMessageM userMessageM = new UserMessageM(userId, key, message, "CALL", true, contacts, messageDateTime, "Yes", groupId);
                addMessageDatabase.child(key).setValue(userMessageM);
                String msgKey = addMessageDatabase.push().getKey();
                UserMessageM userMessageM1 = new UserMessageM(userId, msgKey, message, "MESSAGE", true, contacts, messageDateTime, "Yes", groupId);
                addMessageDatabase.child(msgKey).setValue(userMessageM1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the listener added in onStart, so its callbacks no longer touch the views while
        // the fragment is stopped.
        groupsDatabase.removeEventListener(groupEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        groupsDatabase.removeEventListener(groupEventListener);
    }
}
