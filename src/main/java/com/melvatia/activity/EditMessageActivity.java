/*
 * Edits a saved message's text, which is either picked from a live predefined list or typed
 * freely. The result is then saved directly or handed on to the contact screen. The starting text
 * arrives as the "Message" intent extra. onStart listens to predefined_msg_list, refills the
 * adapter's list and, on the first update, chooses which input mode shows that text. Next
 * dispatches on MyApplication's edit message type: GENERAL, FACEBOOK and SKYPE overwrite
 * messages/<user id>/<message id>, while any other type passes the text on to
 * EditMsgContactActivity.
 */
package com.melvatia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class EditMessageActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView ivBack, ivDropDown;
    private TextView tvNext, tv_selected_msg, tv_title, tvCustom;
    private RelativeLayout rlList, liSelectedBtn, rlTypeMessage;
    private RecyclerView rvCustomMsg;
    /**
     * Text of the picked predefined entry. It is read again from tv_selected_msg whenever a save
     * or Next runs.
     */
    private String selectedMessage;
    private DatabaseReference predefinedMsgDatabase;
    /**
     * The same list object is given to CustomMsgAdapter. Clearing and refilling it in place is
     * what keeps the adapter's view in step.
     */
    private List<PredefinedMessageM> msgList = new ArrayList<PredefinedMessageM>();
    private CustomMsgAdapter customMsgAdapter;
    private EditText et_message;
    private String transfer = "";
    /**
     * Holds the starting text from the intent until a save or Next overwrites it with the typing
     * field's contents.
     */
    private String msgStr = "";
    /**
     * Kept so that onStop removes exactly the listener that onStart added.
     */
    private ValueEventListener predefinedMsgListener;
    /**
     * This flag is never reset in onStart. Returning to the screen after onStop therefore does not
     * refill the fields either.
     */
    private boolean fieldsFilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_message);

        // Only a reference is created here; reading starts in onStart.
        predefinedMsgDatabase = FirebaseDatabase.getInstance().getReference("predefined_msg_list");

        init();
    }

    private void init() {

        msgStr = getIntent().getStringExtra("Message");

        ivDropDown = findViewById(R.id.ivDropDown);
        ivBack = findViewById(R.id.ivBack);
        tvNext = findViewById(R.id.tvNext);
        tv_selected_msg = findViewById(R.id.tv_selected_msg);
        rlList = findViewById(R.id.rlList);
        rlTypeMessage = findViewById(R.id.rlTypeMessage);
        rvCustomMsg = findViewById(R.id.rvCustomMsg);
        et_message = findViewById(R.id.et_message);
        tv_title = findViewById(R.id.tv_title);
        tvCustom = findViewById(R.id.tvCustom);
        liSelectedBtn = findViewById(R.id.liSelectedBtn);

        tv_title.setText(getString(R.string.edit_message));
        liSelectedBtn.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvCustom.setOnClickListener(this);

        rvCustomMsg.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets msgList itself, so notifyDataSetChanged after a refill is enough to
        // redraw it.
        customMsgAdapter = new CustomMsgAdapter(this, msgList, rvCustomMsg);
        rvCustomMsg.setAdapter(customMsgAdapter);

        // Also set in onResume, so the "Edit" value is restored each time the screen comes to the
        // front.
        MyApplication.getInstance().setUsingFrom("Edit");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fires with the current predefined list and again on every change to it, until onStop.
        predefinedMsgDatabase.addValueEventListener(predefinedMsgListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared first so that each firing replaces the list instead of appending to it.
                msgList.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Maps each child node onto PredefinedMessageM.
                    PredefinedMessageM predefinedMessageM = snapshot.getValue(PredefinedMessageM.class);
                    msgList.add(predefinedMessageM);
                }

                // An exact, case-sensitive match with a predefined entry opens the screen with
                // that entry selected. Any other text opens in the typing field. This is done only
                // the first time, so a later firing keeps what the user has typed or picked since.
                boolean isPredefinedMsg = false;
                for(PredefinedMessageM predefinedMessageM : msgList){
                    if(predefinedMessageM.getMessage().equals(msgStr)){
                        isPredefinedMsg = true;
                        break;
                    }
                }

                if (fieldsFilled) {
                    // Filled already: the user's unsaved edit stays.
                } else if(isPredefinedMsg){
                    tv_selected_msg.setText(msgStr);
                    selectedMessage = msgStr;
                    // Hides the typing field so that the selection is the only input shown.
                    rlTypeMessage.setVisibility(View.GONE);
                }else {
                    rlTypeMessage.setVisibility(View.VISIBLE);
                    et_message.setText(msgStr);
                    // Clears the selection label so the typed text is the only value present.
                    tv_selected_msg.setText("");
                }
                fieldsFilled = true;

                // Runs on every firing, including later ones that leave the fields alone, so new
                // predefined entries still appear.
                customMsgAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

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
     * Typed text takes priority over the selected message. If both are empty, a toast is shown and
     * nothing is saved. Keeps the contacts and the on/off state held by MyApplication, and stores the
     * message dated now, not for a group, with no group id.
     */
    public void updateGeneralMessage() {

        // Both values come from the views at tap time. For example, an empty field with "Hello"
        // selected saves "Hello", while "Hi" typed saves "Hi" whatever is selected.
        msgStr = et_message.getText().toString();
        selectedMessage = tv_selected_msg.getText().toString();

        List<UserMessageContacts> userMessageContactsList = MyApplication.getInstance().getUserMessageContacts();

        if (msgStr.length() != 0) {

            SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
            String userID = sharedpreferences.getString("USER_ID", null);
            String messageID = MyApplication.getInstance().getEditMessageId();

            DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                    .getReference("messages").child(userID).child(messageID);

            UserMessageM userMessageM = new UserMessageM(userID, messageID,msgStr,"GENERAL", MyApplication.getInstance().isMsgOn(),
                    userMessageContactsList, Utils.getCurrentDateTime(),"No","");

            editMessageDatabase.setValue(userMessageM);

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(transfer, "CART");
            // NEW_TASK with CLEAR_TASK empties the back stack, leaving HomeActivity as the only
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        } else if (selectedMessage.length() != 0) {

            SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
            String userID = sharedpreferences.getString("USER_ID", null);
            String messageID = MyApplication.getInstance().getEditMessageId();

            DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                    .getReference("messages").child(userID).child(messageID);

            UserMessageM userMessageM = new UserMessageM(userID, messageID,selectedMessage,"GENERAL", MyApplication.getInstance().isMsgOn(),
                    userMessageContactsList, Utils.getCurrentDateTime(),"No","");

            editMessageDatabase.setValue(userMessageM);

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(transfer, "CART");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like updateGeneralMessage, but uses the type FACEBOOK and saves an empty contact list
     * instead of MyApplication's contacts.
     */
    public void updateFacebookMessage() {

        msgStr = et_message.getText().toString();
        selectedMessage = tv_selected_msg.getText().toString();

        // A new empty list, so the saved message has no contacts whatever MyApplication holds.
        List<UserMessageContacts> userMessageContactsList = new ArrayList<>();

        if (msgStr.length() != 0) {

            SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
            String userID = sharedpreferences.getString("USER_ID", null);
            String messageID = MyApplication.getInstance().getEditMessageId();

            DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                    .getReference("messages").child(userID).child(messageID);

            UserMessageM userMessageM = new UserMessageM(userID, messageID,msgStr,"FACEBOOK", MyApplication.getInstance().isMsgOn(),
                    userMessageContactsList, Utils.getCurrentDateTime(),"No","");

            editMessageDatabase.setValue(userMessageM);

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(transfer, "CART");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else if (selectedMessage.length() != 0) {

            SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
            String userID = sharedpreferences.getString("USER_ID", null);
            String messageID = MyApplication.getInstance().getEditMessageId();

            DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                    .getReference("messages").child(userID).child(messageID);

            UserMessageM userMessageM = new UserMessageM(userID, messageID,selectedMessage,"FACEBOOK", MyApplication.getInstance().isMsgOn(),
                    userMessageContactsList, Utils.getCurrentDateTime(),"No","");

            editMessageDatabase.setValue(userMessageM);

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(transfer, "CART");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as updateFacebookMessage but with the type SKYPE, again saving an empty contact list.
     */
    public void updateSkypeMessage() {

        msgStr = et_message.getText().toString();
        selectedMessage = tv_selected_msg.getText().toString();

        List<UserMessageContacts> userMessageContactsList = new ArrayList<>();

        if (msgStr.length() != 0) {

            SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
            String userID = sharedpreferences.getString("USER_ID", null);
            String messageID = MyApplication.getInstance().getEditMessageId();

            DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                    .getReference("messages").child(userID).child(messageID);

            UserMessageM userMessageM = new UserMessageM(userID, messageID,msgStr,"SKYPE", MyApplication.getInstance().isMsgOn(),
                    userMessageContactsList, Utils.getCurrentDateTime(),"No","");

            editMessageDatabase.setValue(userMessageM);

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(transfer, "CART");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (selectedMessage.length() != 0) {

            SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
            String userID = sharedpreferences.getString("USER_ID", null);
            String messageID = MyApplication.getInstance().getEditMessageId();

            DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                    .getReference("messages").child(userID).child(messageID);

            UserMessageM userMessageM = new UserMessageM(userID, messageID,selectedMessage,"SKYPE", MyApplication.getInstance().isMsgOn(),
                    userMessageContactsList, Utils.getCurrentDateTime(),"No","");

            editMessageDatabase.setValue(userMessageM);

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(transfer, "CART");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Used for types with no direct save. It writes nothing to the database, stores the chosen
     * text in MyApplication and opens EditMsgContactActivity, with typed text taking priority as
     * in the save methods.
     */
    public void getMessage() {
        msgStr = et_message.getText().toString();
        selectedMessage = tv_selected_msg.getText().toString();

        if (msgStr.length() != 0) {

            MyApplication.getInstance().setSelectedMessage(msgStr);
            Intent intent = new Intent(EditMessageActivity.this, EditMsgContactActivity.class);
            startActivity(intent);
            finish();

        } else if (selectedMessage.length() != 0) {

            MyApplication.getInstance().setSelectedMessage(selectedMessage);
            Intent intent = new Intent(EditMessageActivity.this, EditMsgContactActivity.class);
            startActivity(intent);
            finish();

        } else {
            Toast.makeText(this, getString(R.string.please_select_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;

            case R.id.liSelectedBtn:
                showDropDown();
                break;

            case R.id.tvNext:
                System.out.println("tv next: "+MyApplication.getInstance().getEditMessageType());
                // Matching is exact and case-sensitive, so "general" falls through to getMessage.
                switch (MyApplication.getInstance().getEditMessageType()){
                    case "GENERAL":
                        updateGeneralMessage();
                        break;

                    case "FACEBOOK":
                        updateFacebookMessage();
                        break;

                    case "SKYPE":
                        updateSkypeMessage();
                        break;

                    default:
                        getMessage();
                        break;
                }
                break;

            case R.id.tvCustom:
                enableCustomMsgView();
                break;
        }
    }

    /**
     * Switches to typing mode and empties the selection so an old pick cannot be saved. Text
     * already in the field stays.
     */
    private void enableCustomMsgView() {
        rlTypeMessage.setVisibility(View.VISIBLE);
        tv_selected_msg.setText("");
        rlList.setVisibility(View.GONE);
    }

    /**
     * Switches to a picked entry. The typed text is cleared first because the save methods prefer
     * typed text and would otherwise ignore the pick.
     */
    public void disableCustomMsgView(String message) {
        et_message.setText("");
        rlTypeMessage.setVisibility(View.GONE);
        tv_selected_msg.setText(message);
        rlList.setVisibility(View.GONE);

        // A failure to hide the keyboard is only logged, and the selection has already been
        // applied.
        try {
            hideSoftKeyBoard(et_message);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Hide Keyboard Error; " + e.getMessage());
        }
    }

    /**
     * Opens the predefined list and clears the typed text, so an entry picked from the list
     * decides what is saved.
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
     * Hides the keyboard using the given field's window token. HIDE_NOT_ALWAYS leaves the keyboard
     * up if it was opened with SHOW_FORCED.
     */
    public void hideSoftKeyBoard(EditText yourEditText) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the service is unavailable, nothing happens.
        if (imm != null) {
            imm.hideSoftInputFromWindow(yourEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen, the same as tapping ivBack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setUsingFrom("Edit");
    }
}
