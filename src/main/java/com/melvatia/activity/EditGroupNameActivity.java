/*
 * Renames an existing group, saves it again, and then copies the group's contacts into the cached
 * messages that belong to that group. The user id comes from shared preferences, and the name
 * field starts with the group name held by MyApplication. Tapping Done checks the name, builds
 * contactMS from MyApplication's selected contact list, and overwrites groups/<user id>/<group
 * id>. It then starts a background task that rewrites matching messages under messages/<user
 * id>/<message id>. When the task finishes it opens HomeActivity.
 */
package com.melvatia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserGroupContactM;
import com.melvatia.DatabaseModels.UserGroupsM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.R;
import com.melvatia.model.GroupListModel;
import com.melvatia.model.MessageModel;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class EditGroupNameActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvDone;
    private EditText etGroupName;
    private DatabaseReference createGroupDatabase;
    /**
     * Read from the name field on each Done tap and saved as the group's name.
     */
    private String groupNameStr = "";
    /**
     * Filled in setTvDone and read by the background task, so it must be complete before the task
     * starts.
     */
    private List<UserGroupContactM> contactMS = new ArrayList<UserGroupContactM>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_name);
        SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String userID = sharedpreferences.getString("USER_ID", null);

        createGroupDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userID);
        init();
    }

    private void init() {

        ivBack = findViewById(R.id.ivBack);
        tvDone = findViewById(R.id.tvDone);
        etGroupName = findViewById(R.id.etGroupName);

        // Pre-filled with the current name so the user edits it rather than retyping it.
        etGroupName.setText(MyApplication.getInstance().getEditableGroupName());

        ivBack.setOnClickListener(this);
        tvDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
            break;

            case R.id.tvDone:
                groupNameStr = etGroupName.getText().toString();

                // Length counts every character, spaces included. "ab" (2) is rejected, while
                // "abc" or "  a" (3) goes on to save.
                if (groupNameStr.length() < 3) {
                    etGroupName.setError("Please enter valid group name");
                    etGroupName.requestFocus();
                    // Puts the cursor after the last character so the user can keep typing.
                    etGroupName.setSelection(etGroupName.length());
                }else {
                    setTvDone();
                }
            break;
        }
    }


    private void setTvDone() {

        groupNameStr = etGroupName.getText().toString();
        // The contacts and group id come from MyApplication, not from this screen's views. Only
        // the name is taken from input here.
        List<GroupListModel> selectedGroupContactList = MyApplication.getInstance().getSelectedGroupContactList();
        String groupID = MyApplication.getInstance().getEditableGroupId();

        for(GroupListModel groupListModel : selectedGroupContactList){

            contactMS.add(new UserGroupContactM(groupListModel.getGroupName(), groupListModel.getContactNum(),
                    groupListModel.getGroupImg(), groupListModel.getStartTime(), groupListModel.getEndTime()));
        }

        SharedPreferences sharedpreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String userID = sharedpreferences.getString("USER_ID", null);

        DatabaseReference updateGroupDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userID)
                .child(groupID);

        // The group type is passed through unchanged from MyApplication.
        String groupType = MyApplication.getInstance().getGroupType();

        UserGroupsM userGroupsM = new UserGroupsM(groupID, userID, groupNameStr, groupType, contactMS);
        // Replaces the whole group node with the id, owner, new name, type and the contacts just
        // built. The code does not wait for this write to finish before starting the task.
        updateGroupDatabase.setValue(userGroupsM);

        // Started only after the loop above, so the task sees every contact.
        updateGroupContacts asyncTask = new updateGroupContacts();
        asyncTask.execute();
    }

    /**
     * Shows a blocking dialog on the UI thread, rewrites the messages off the main thread, then
     * hides the dialog and leaves for HomeActivity.
     */
    private class updateGroupContacts extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.showTransparentDialog(EditGroupNameActivity.this);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Taken from MyApplication's cache rather than read from the database, so only
            // messages already held there are updated.
            List<MessageModel> userMsgList = MyApplication.getInstance().getUserMsgsList();

            for (int i = 0; i < userMsgList.size(); i++) {
                // Matches messages against the edited group's id, which is read from MyApplication
                // on each pass.
                if (userMsgList.get(i).getAssociatedGroupId().equals(MyApplication.getInstance().getEditableGroupId())) {
                    String userID = userMsgList.get(i).getUserId();
                    String messageID = userMsgList.get(i).getMessageId();
                    String message = userMsgList.get(i).getMessage();
                    String messageType = userMsgList.get(i).getMessageType();
                    boolean isOn = userMsgList.get(i).isOn();
                    // Built fresh for each message so that one message's contacts never carry over
                    // into the next.
                    List<UserMessageContacts> userMessageContacts = new ArrayList<UserMessageContacts>();
                    String createdDate = userMsgList.get(i).getDate();
                    String forGroup = userMsgList.get(i).getForGroup();

                    DatabaseReference editMessageDatabase = FirebaseDatabase.getInstance()
                            .getReference("messages").child(userID).child(messageID);

                    // "Yes" is compared ignoring case, so "yes" also matches. Any other value
                    // leaves the message untouched.
                    if (forGroup.equalsIgnoreCase("Yes")) {
                        for (int j = 0; j < contactMS.size(); j++) {
                            String contactNumber = contactMS.get(j).getGroupContactNumber();
                            String contactName = contactMS.get(j).getGroupContactName();
                            String contactImage = contactMS.get(j).getUserContactImage();
                            String startTime = contactMS.get(j).getStartTime();
                            String endTime = contactMS.get(j).getEndTime();

                            UserMessageContacts messageContacts = new UserMessageContacts();
                            messageContacts.setMessageUserContactNumber(contactNumber);
                            messageContacts.setMessageUserName(contactName);
                            messageContacts.setContactImage(contactImage);
                            messageContacts.setStartTime(startTime);
                            messageContacts.setEndTime(endTime);
                            userMessageContacts.add(messageContacts);

                            // The write sits inside the contact loop, so the same node is
                            // overwritten once per contact with the list built so far. With three
                            // contacts it is written three times, and the last write holds all
                            // three. With no contacts nothing is written for that message.
                            MessageModel messageModel = new MessageModel(userID, messageID, message, messageType,
                                    isOn, userMessageContacts, createdDate, forGroup, MyApplication.getInstance().getEditableGroupId());
                            editMessageDatabase.setValue(messageModel);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Finishing this screen after opening HomeActivity means Back does not return to the
            // rename form.
            Utils.hideTransparentProgressDialog();

            Intent intent = new Intent(EditGroupNameActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }

    }
}
