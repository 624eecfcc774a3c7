/*
 * Lets the user pick a predefined message or type a custom one, then either saves it right away or
 * passes it on to contact selection. The predefined list is read live from the
 * "predefined_msg_list" database node into msgList, which the adapter shares, while this screen is
 * started. Tapping next runs getMessage, which reads the message type from the MyApplication
 * singleton. For "SKYPE" or "FACEBOOK" it writes a message record under the user's "messages"
 * node, sets two flags in "MY_TEXT_BACK_DATA" preferences and opens HomeActivity. Any other type
 * stores the text in MyApplication and opens SelectContactActivity.
 */
package com.melvatia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.adapter.CustomMsgAdapter;
import com.melvatia.model.PredefinedMessageM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddMessageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivDropDown, ivBack;
    private TextView tvNext, tvCustom, tv_selected_msg;
    private RelativeLayout rlList, rlTypeMessage, liSelectedBtn;
    private RecyclerView rvCustomMsg;
    private EditText et_message;
    private CustomMsgAdapter customMsgAdapter;
    /**
     * The adapter is given this same list instance, so onDataChange refills it in place and only
     * needs to notify the adapter; replacing the list would leave the adapter showing the old one.
     */
    private List<PredefinedMessageM> msgList = new ArrayList<>();
    private String transfer = "";
    private DatabaseReference predefinedMsgDatabase, addMessageDatabase;
    private String msgStr = "";
    /**
     * Kept so onStop can remove the exact listener instance that onStart registered.
     */
    private ValueEventListener predefinedMsgListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_message);

        // USER_ID is read from the same preferences file that the create methods read again when
        // they build a record.
        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);

        predefinedMsgDatabase = FirebaseDatabase.getInstance().getReference("predefined_msg_list");
        // Every record this screen writes goes under messages/<userId>.
        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        init();
    }

    private void init() {

        // msgStr is set here but not read anywhere in this class.
        msgStr = getIntent().getStringExtra("Message");

        ivDropDown = findViewById(R.id.ivDropDown);
        ivBack = findViewById(R.id.ivBack);
        tvNext = findViewById(R.id.tvNext);
        tv_selected_msg = findViewById(R.id.tv_selected_msg);
        rlList = findViewById(R.id.rlList);
        rlTypeMessage = findViewById(R.id.rlTypeMessage);
        rvCustomMsg = findViewById(R.id.rvCustomMsg);
        et_message = findViewById(R.id.et_message);
        tvCustom = findViewById(R.id.tvCustom);
        liSelectedBtn = findViewById(R.id.liSelectedBtn);

        tvCustom.setOnClickListener(this);
        liSelectedBtn.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);

        rvCustomMsg.setLayoutManager(new LinearLayoutManager(AddMessageActivity.this, LinearLayoutManager.VERTICAL, false));
        customMsgAdapter = new CustomMsgAdapter(AddMessageActivity.this, msgList, rvCustomMsg);
        rvCustomMsg.setAdapter(customMsgAdapter);
        //Set Activity Using From to Add Message Activity
        MyApplication.getInstance().setUsingFrom("Add");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is created and stored in one expression, so each onStart registers a fresh
        // instance and overwrites the field.
        predefinedMsgDatabase.addValueEventListener(predefinedMsgListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot holds the whole node, so the list is cleared and rebuilt rather
                // than appended to, which keeps duplicates out on every change.
                msgList.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // One PredefinedMessageM is mapped from each child in the order the snapshot
                    // returns them.
                    PredefinedMessageM predefinedMessageM = ds.getValue(PredefinedMessageM.class);
                    msgList.add(predefinedMessageM);
                }
                customMsgAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart adds the listener again when the screen comes back.
        predefinedMsgDatabase.removeEventListener(predefinedMsgListener);
    }


    /**
     * Typed text wins over a picked message: if et_message holds "Hi" and tv_selected_msg holds
     * "Hello", "Hi" is used. The two views normally don't both hold text, because
     * enableCustomMsgView clears the picked message and disableCustomMsgView and showDropDown
     * clear the typed one. If both are empty, a toast is shown and the user stays on this screen.
     */
    public void getMessage() {
        String strEtMsg = et_message.getText().toString();
        String strTvSelectedMsg = tv_selected_msg.getText().toString();
        String add_message_type = MyApplication.getInstance().getAddMessageType();

        // A null type from MyApplication would make this switch throw, so something must set it
        // before the user taps next.
        switch (add_message_type) {
            case "SKYPE":
                if (strEtMsg.length() != 0) {
                    createdSkypeMessage(strEtMsg);
                } else if (strTvSelectedMsg.length() != 0) {
                    createdSkypeMessage(strTvSelectedMsg);
                } else {
                    Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
                }
                break;
            case "FACEBOOK":
                if (strEtMsg.length() != 0) {
                    createdFacebookMessage(strEtMsg);
                } else if (strTvSelectedMsg.length() != 0) {
                    createdFacebookMessage(strTvSelectedMsg);
                } else {
                    Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // The default branch only stores the message; it writes nothing to the database,
                // and the record is left for SelectContactActivity.
                if (strEtMsg.length() != 0) {
                    MyApplication.getInstance().setSelectedMessage(strEtMsg);
                    Intent addMessage = new Intent(AddMessageActivity.this, SelectContactActivity.class);
                    startActivity(addMessage);
                    finish();
                } else if (strTvSelectedMsg.length() != 0) {
                    MyApplication.getInstance().setSelectedMessage(strTvSelectedMsg);
                    Intent addMessage = new Intent(AddMessageActivity.this, SelectContactActivity.class);
                    startActivity(addMessage);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Creates the record right away with an empty contact list and marks it true, then sets both
     * Skype preference flags and returns to home. finish() removes this screen, so back does not
     * return to it.
     */
    public void createdSkypeMessage(String msg){

        ArrayList<UserMessageContacts> usrMsgContact = new ArrayList<>();

        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);

        // push().getKey() generates a new child key on the client, so the id can go inside the
        // record before it is written.
        String messageId = addMessageDatabase.push().getKey();

        UserMessageM userMessageM = new UserMessageM(userId, messageId, msg, "SKYPE",
                true, usrMsgContact, Utils.getCurrentDateTime(),"No","");

        // setValue is started without a completion listener, so navigation below goes ahead
        // without waiting for the write to finish.
        addMessageDatabase.child(messageId).setValue(userMessageM);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_SKYPE_MESSAGE_CREATED", true);
        editor.putBoolean("IS_SETTINGS_SKYPE_ON", true);
        // apply() writes the preferences in the background, so the flags are visible in memory
        // before HomeActivity starts.
        editor.apply();

        Intent intent = new Intent(AddMessageActivity.this, HomeActivity.class);
        intent.putExtra(transfer, "CART");
        startActivity(intent);
        finish();
    }

    /**
     * Same steps as createdSkypeMessage, but with the "FACEBOOK" type and the Facebook preference
     * flags.
     */
    public void createdFacebookMessage(String msg){

        ArrayList<UserMessageContacts> usrMsgContact = new ArrayList<>();

        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);

        String messageId = addMessageDatabase.push().getKey();

        UserMessageM userMessageM = new UserMessageM(userId, messageId, msg, "FACEBOOK", true, usrMsgContact,
                Utils.getCurrentDateTime(),"No","");

        addMessageDatabase.child(messageId).setValue(userMessageM);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", true);
        editor.putBoolean("IS_SETTINGS_FB_ON", true);
        editor.apply();

        Intent intent = new Intent(AddMessageActivity.this, HomeActivity.class);
        intent.putExtra(transfer, "CART");
        startActivity(intent);
        finish();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                AddMessageActivity.this.finish();
                break;
            case R.id.tvNext:
                getMessage();
                break;
            case R.id.tvCustom:
                enableCustomMsgView();
                break;
            case R.id.liSelectedBtn:
                showDropDown();
                break;
        }
    }

    /**
     * Shows the typing area, hides the list and clears any picked message, so getMessage falls
     * back to the typed text.
     */
    private void enableCustomMsgView() {
        rlTypeMessage.setVisibility(View.VISIBLE);
        tv_selected_msg.setText("");
        rlList.setVisibility(View.GONE);
    }

    /**
     * Puts msg in the selected-message view and clears the typed text so msg is used by
     * getMessage. It closes both the typing area and the list, then hides the keyboard.
     */
    public void disableCustomMsgView(String msg) {
        et_message.setText("");
        rlTypeMessage.setVisibility(View.GONE);
        tv_selected_msg.setText(msg);
        rlList.setVisibility(View.GONE);

        try {
            hideSoftKeyBoard(et_message);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Hide Keyboard Error; " + e.getMessage());
        }
    }

    /**
     * Opening the list clears the typed text, so the typed text can't override a message picked
     * from the list.
     */
    public void showDropDown() {
        rlList.setVisibility(View.VISIBLE);
        et_message.setText("");
        rlTypeMessage.setVisibility(View.GONE);

        try {
            hideSoftKeyBoard(et_message);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Hide Keyboard Error; " + e.getMessage());
        }
    }

    /**
     * The token comes from the given field's window. HIDE_NOT_ALWAYS leaves the keyboard up if the
     * user opened it explicitly.
     */
    public void hideSoftKeyBoard(EditText edtFiled) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtFiled.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Set Activity Using From to Add Message Activity
        MyApplication.getInstance().setUsingFrom("Add");
    }

}
