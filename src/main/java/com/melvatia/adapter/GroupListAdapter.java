/*
 * Shows the user's message groups in a RecyclerView: each row has the group name, up to three
 * member avatars and a count of the other members, and rows can be searched by name, edited,
 * deleted or tapped to send a group message. Tapping a row while the MyApplication flag for
 * creating a group message is set copies the saved messages into this adapter and deletes the
 * user's whole messages node in Firebase. After a one-second delay, addOldMsgs writes the messages
 * back, hands the group's contacts to the home screen and restarts HomeActivity. The row menu
 * either passes the group's details to EditGroupContactActivity through MyApplication, or removes
 * the group and runs updateGroupContacts to delete the messages tied to it. These steps share
 * state through the adapter's fields and the MyApplication singleton, so the click handler must
 * set groupId, contactMS, addMessageDatabase and messageModels before clearDatabaseFirst runs.
 */
package com.melvatia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;
import com.melvatia.DatabaseModels.UserGroupContactM;
import com.melvatia.DatabaseModels.UserGroupsM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.activity.EditGroupContactActivity;
import com.melvatia.activity.HomeActivity;
import com.melvatia.fragment.GroupListFragment;
import com.melvatia.model.GroupListModel;
import com.melvatia.model.MessageModel;
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {
    private Context context;
    private Activity activity;
    /**
     * The list the rows are bound from. publishResults replaces it with each filter result, so
     * positions and getItemCount always refer to the subset now shown.
     */
    private List<UserGroupsM> groupList;
    private RecyclerView rvGroupList;
    /**
     * Copy of the full group list, taken whenever a filter runs while this is null or empty. Later
     * queries search this copy rather than groupList, so a query can widen again after being
     * narrowed.
     */
    private List<UserGroupsM> filterArr = new ArrayList<>();
    /**
     * Together with contactMS, the id and members of the clicked group. They are written only by
     * the row click handler, and addOldMsgs reads them to build the contact list and call
     * goToHome.
     */
    private String groupId = "";
    private List<UserGroupContactM> contactMS  = new ArrayList<>();
    /**
     * Points at messages/<user id>. It is set on row click and is the node addOldMsgs writes every
     * message back into.
     */
    private DatabaseReference addMessageDatabase;
    /**
     * Messages copied on row click, before clearDatabaseFirst empties the application's list;
     * addOldMsgs rebuilds Firebase from this copy. addAll appends to whatever the list already
     * holds.
     */
    private List<MessageModel> messageModels  = new ArrayList<>();
    /**
     * Used as the extra name under which "CART" is put when HomeActivity is opened.
     */
    private String transfer = "";
    /**
     * Holds the contacts of the message being rewritten by the loop in addOldMsgs.onPostExecute.
     */
    private List<UserMessageContacts> userMessageContacts  = new ArrayList<>();

    /**
     * groupList is kept by reference, not copied, so the caller's list is what the rows show until
     * a filter replaces it.
     */
    public GroupListAdapter(Activity activity, Context context, List<UserGroupsM> groupList,
                            RecyclerView rvGroupList) {
        this.activity = activity;
        this.context = context;
        this.rvGroupList = rvGroupList;
        this.groupList = groupList;
    }

    /**
     * Looks up the row's views once per inflated item, so binding a recycled row does no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivMore;
        RelativeLayout rlMenu;
        TextView tvGroupName;
        ImageView iv_user_first,iv_user_second,iv_user_third;
        TextView tv_user_count;

        public ViewHolder(View view) {
            super(view);
            ivMore = (ImageView) view.findViewById(R.id.ivMore);
            rlMenu = (RelativeLayout) view.findViewById(R.id.rlMenu);
            tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
            iv_user_first = (ImageView) view.findViewById(R.id.iv_user_first);
            iv_user_second = (ImageView) view.findViewById(R.id.iv_user_second);
            iv_user_third = (ImageView) view.findViewById(R.id.iv_user_third);
            tv_user_count = (TextView) view.findViewById(R.id.tv_user_count);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list, parent, false);
        return new ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // group is captured by both listeners below, so each click acts on the group bound to
        // that row.
        UserGroupsM group = groupList.get(position);
        viewHolder.tvGroupName.setText(group.getGroupName());
        // Locals: the fields of the same names are set only by the click handler, for its task,
        // so a row bound meanwhile does not change the group the task uses.
        String groupId = group.getGroupId();

        List<UserGroupContactM> contactMS = group.getUserGroupContactMS();

        // A recycled row drops the avatars and count of the group it showed before.
        viewHolder.iv_user_first.setImageDrawable(null);
        viewHolder.iv_user_second.setImageDrawable(null);
        viewHolder.iv_user_third.setImageDrawable(null);
        viewHolder.tv_user_count.setVisibility(View.GONE);

         // A null or empty contact list skips the avatars.
         if (contactMS!=null && contactMS.size()!=0){
            // Contacts fill the avatar slots in list order. An image is loaded only when its URL
            // is non-null and non-empty, so a slot can stay blank after the reset above.
            for (int i=0;i<contactMS.size();i++){
                UserGroupContactM user = contactMS.get(i);
                // With more than three members, the first three fill the slots and the count shows
                // the rest: 5 members gives 5 - 3 = "2+". Later passes of the loop match no slot
                // but set the same count text again.
                if (contactMS.size()>3){
                    if (i==0){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_first);
                        }
                    }else if (i==1){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_second);
                        }
                    }else if (i==2){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_third);
                        }
                    }
                    viewHolder.tv_user_count.setVisibility(View.VISIBLE);
                    viewHolder.tv_user_count.setText(contactMS.size()-3+"+");
                }else if (contactMS.size()==3){
                    if (i==0){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_first);
                        }
                    }else if (i==1){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_second);
                        }
                    }else if (i==2){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_third);
                        }
                    }
                    viewHolder.tv_user_count.setVisibility(View.GONE);
                }else if (contactMS.size()==2){
                    if (i==0){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_first);
                        }
                    }else if (i==1){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_second);
                        }
                    }
                    viewHolder.tv_user_count.setVisibility(View.GONE);
                }else if (contactMS.size()==1){
                    if (i==0){
                        if (user.getUserContactImage()!=null && user.getUserContactImage().length()>0){
                            Picasso.get().load(user.getUserContactImage()).into(viewHolder.iv_user_first);
                        }
                    }
                    viewHolder.tv_user_count.setVisibility(View.GONE);
                }
            }
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The keyboard may still be open from the search field that drives getFilter, so it
               // is closed first.
               Utils.hideKeyboard(activity);

                if (MyApplication.getInstance().isCreatingGroupMsg()){
                    // A second tap before the task below ends does nothing
                    MyApplication.getInstance().setCreatingGroupMsg(false);
                    // Use the clicked group, not the last one bound
                    GroupListAdapter.this.groupId = group.getGroupId();
                    GroupListAdapter.this.contactMS = group.getUserGroupContactMS();

                    SharedPreferences prefs = context.getSharedPreferences("MY_TEXT_BACK_DATA",
                            Context.MODE_PRIVATE);
                    // Reads the id of the signed-in user. It is the key of this user's node under
                    // both messages and groups.
                    String userId = prefs.getString("USER_ID", null);

                    // The same messages/<user id> path is deleted by clearDatabaseFirst and
                    // refilled by addOldMsgs.
                    addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);

                    // Without this copy addOldMsgs would have nothing to write back, because
                    // clearDatabaseFirst clears the application's list before starting it.
                    messageModels.addAll(MyApplication.getInstance().getUserMsgsList());
                    System.out.println("List Size is: "+messageModels.size());
                    clearDatabaseFirst();
                }
            }
        });

        viewHolder.rlMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound group's fields are passed, so the menu acts on this row even after the
                // adapter is rebound.
                popupEdit(v,group.getUserId(),group.getGroupId(),
                        group.getGroupName(),group.getGroupType(),
                        group.getUserGroupContactMS());
            }
        });

    }

    @Override
    public int getItemCount() {
        // Follows groupList, so the count drops to the number of matches while a filter is
        // applied.
        return groupList.size();
    }

    private void popupEdit(View v, String userId, String groupId,
                           String groupName,String groupType,
                           List<UserGroupContactM> userGroupContactMS) {

        PopupMenu popup = new PopupMenu(context, v);
        // Force the popup menu to show item icons
        try {
            // Finds PopupMenu's private mPopup field and calls setForceShowIcon(true) on its
            // helper by reflection. If no such field exists the loop just ends. Any exception is
            // printed and the menu shows without icons.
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
        popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Menu items are told apart by their titles, compared with the localized edit and
                // delete strings, so the menu titles must use exactly those strings.
                if (item.getTitle().equals(activity.getString(R.string.edit))){
                    // The Intent below carries no extras. The group's id, name, type, members and
                    // the "Edit" mode are passed through the MyApplication singleton, so all of
                    // them must be set before startActivity.
                    MyApplication.getInstance().setUserGroupContactMS(userGroupContactMS);
                    MyApplication.getInstance().setEditableGroupId(groupId);
                    MyApplication.getInstance().setEditableGroupName(groupName);
                    MyApplication.getInstance().setGroupType(groupType);
                    MyApplication.getInstance().setUsingFrom("Edit");

                    List<GroupListModel> groupListModels = new ArrayList<>();

                    // Each member becomes a GroupListModel, in the same order, with its flag set
                    // to true.
                    for (int i=0;i<userGroupContactMS.size();i++){
                        groupListModels.add(new GroupListModel(userGroupContactMS.get(i).getUserContactImage(),
                                userGroupContactMS.get(i).getGroupContactName(),
                                userGroupContactMS.get(i).getGroupContactNumber(),
                                true,
                                userGroupContactMS.get(i).getStartTime(),
                                userGroupContactMS.get(i).getEndTime()));
                    }

                    MyApplication.getInstance().setSelectedGroupContactList(groupListModels);

                    Intent intent = new Intent(context,EditGroupContactActivity.class);
                    context.startActivity(intent);
                }else if (item.getTitle().equals(activity.getString(R.string.delete))){
                    // updateGroupContacts reads this id to choose which messages to delete, so it
                    // is set before the task is started.
                    MyApplication.getInstance().setEditableGroupId(groupId);
                    // Removes only groups/<user id>/<group id>. The group's messages are removed
                    // by the task started next.
                    FirebaseDatabase.getInstance().getReference("groups").child(userId).
                            child(groupId).removeValue();

                    new updateGroupContacts().execute();

                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Returns a new Filter on each call. performFiltering runs off the UI thread and
     * publishResults runs on it.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList<UserGroupsM> FilteredList = new ArrayList<>();
                if (filterArr == null || filterArr.isEmpty()) {
                    filterArr = new ArrayList<>(groupList);
                }
                // An empty or null query returns the full copy, which undoes any earlier
                // narrowing.
                if (charSequence == null || charSequence.length() == 0) {
                    results.count = filterArr.size();
                    results.values = filterArr;
                } else {
                    // Both the query and each name are lowercased and matched as substrings, so
                    // "ami" matches "Family" and "FAM" matches "family".
                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < filterArr.size(); i++) {
                        String groupName = filterArr.get(i).getGroupName();
                        if (groupName.toLowerCase().contains(charSequence.toString())) {
                            FilteredList.add(filterArr.get(i));
                        }
                    }
                    results.count = FilteredList.size();
                    results.values = FilteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The result list becomes the shown list. A null result is turned into an empty
                // list so getItemCount stays valid.
                groupList = (ArrayList<UserGroupsM>) filterResults.values;

                if (groupList == null) {
                    groupList = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Deletes the user's whole messages node, then after 1000 ms clears the application's message
     * list and starts addOldMsgs. The delete is not awaited; only the fixed delay puts it before
     * the rewrite.
     */
    private void clearDatabaseFirst() {
        SharedPreferences prefs = context.getSharedPreferences("MY_TEXT_BACK_DATA",
                Context.MODE_PRIVATE);
        String userId = prefs.getString("USER_ID", null);

        FirebaseDatabase.getInstance().getReference("messages").child(userId).removeValue();

        // A Handler with no arguments uses the looper of the calling thread, which here is the UI
        // thread because this method is reached from a click.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
                MyApplication.getInstance().getUserMsgsList().clear();
                new addOldMsgs().execute();
            }
        },1000);
    }

    /**
     * Deletes every saved message that belongs to the group being deleted, with a progress dialog
     * shown from onPreExecute until shortly after the loop ends.
     */
    private class updateGroupContacts extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.showTransparentDialog(activity);
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            // The message list comes from the MyApplication singleton, not from this adapter's
            // copy.
            List<MessageModel> msgs = MyApplication.getInstance().getUserMsgsList();
            for (int i=0;i<msgs.size();i++){
                String accountId = msgs.get(i).getUserId();
                String msgId = msgs.get(i).getMessageId();
                String forGroup = msgs.get(i).getForGroup();
                String groupId = msgs.get(i).getAssociatedGroupId();
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("messages").
                        child(accountId).child(msgId);
                // A message is removed only when its forGroup equals "Yes" in any case and its
                // group id equals the editable group id. For example, "yes" with a matching id is
                // removed, while "No" is kept.
                if (forGroup.equalsIgnoreCase("Yes") && groupId.equals(MyApplication.getInstance().getEditableGroupId())){
                    databaseReference.removeValue();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute already runs on the UI thread. The dialog is hidden 750 ms later.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideTransparentProgressDialog();
                        }
                    },750);

                }
            });
        }
    }

    /**
     * Rewrites the messages saved before clearDatabaseFirst into messages/<user id>. onPreExecute
     * writes the first message, doInBackground passes the group's contacts on and calls goToHome,
     * and onPostExecute writes the remaining messages and opens the home screen.
     */
    private class addOldMsgs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.showTransparentDialog(activity);

            SharedPreferences prefs = context.getSharedPreferences("MY_TEXT_BACK_DATA",
                    Context.MODE_PRIVATE);
            String userId = prefs.getString("USER_ID", null);

            // A user with no saved messages has nothing to write back. Otherwise the first one is
            // written back under its original message id.
            if (messageModels.isEmpty()) {
                return;
            }
            // Only the first message keeps its original message id.
            UserMessageM addData = new UserMessageM(userId,
                    messageModels.get(0).getMessageId(),
                    messageModels.get(0).getMessage(),
                    messageModels.get(0).getMessageType(),
                    messageModels.get(0).isOn(),
                    messageModels.get(0).getUserMessageContacts(),
                    messageModels.get(0).getDate(),
                    messageModels.get(0).getForGroup(),
                    messageModels.get(0).getAssociatedGroupId());

            addMessageDatabase.child(messageModels.get(0).getMessageId()).
                    setValue(addData);
        }

        @Override
        protected Void doInBackground(Void[] voids) {

            // Each group member becomes a selected SelectContactM that carries the application's
            // current add-message type.
            List<SelectContactM> selectedMsgContactList = new ArrayList<>();
            for (int i=0;i<contactMS.size();i++){
                UserGroupContactM contact = contactMS.get(i);
                selectedMsgContactList.add(new SelectContactM(contact.getGroupContactName(),
                        contact.getGroupContactNumber(),
                        contact.getUserContactImage(),
                        true,
                        contact.getStartTime(),
                        contact.getEndTime(),
                        MyApplication.getInstance().getAddMessageType()));
            }

            MyApplication.getInstance().setSelectedContactMsgList(selectedMsgContactList);

            // Passes the groupId field set by the click handler, not the local of the last row
            // bound.
            GroupListFragment.getInstance().goToHome(groupId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SharedPreferences prefs = context.getSharedPreferences("MY_TEXT_BACK_DATA",
                    Context.MODE_PRIVATE);
            String userId = prefs.getString("USER_ID", null);

            // The loop starts at 1 because message 0 was written in onPreExecute. Each later
            // message gets a new push key, so its id differs from the one it had before the
            // delete.
            for (int i=1; i<messageModels.size();i++){
                String messageId = addMessageDatabase.push().getKey();
                String msg = messageModels.get(i).getMessage();
                String msgType = messageModels.get(i).getMessageType();
                String date = messageModels.get(i).getDate();
                String forGroup = messageModels.get(i).getForGroup();
                String groupId = messageModels.get(i).getAssociatedGroupId();
                boolean on = messageModels.get(i).isOn();
                userMessageContacts = messageModels.get(i).getUserMessageContacts();

                UserMessageM addData = new UserMessageM(userId,
                        messageId,
                        msg,
                        msgType,
                        on,
                        userMessageContacts,
                        date,
                        forGroup,
                        groupId);

                addMessageDatabase.child(messageId).setValue(addData);
            }

            // After 1000 ms the dialog is hidden and HomeActivity is opened in a new task that
            // replaces the current one. The creating flag is cleared only then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.hideTransparentProgressDialog();
                    Intent intent = new Intent(context.getApplicationContext(), HomeActivity.class);
                    intent.putExtra(transfer, "CART");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    MyApplication.getInstance().setCreatingGroupMsg(false);
                }
            },1000);
        }
    }
}
