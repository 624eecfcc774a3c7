/*
 * Shows the user's messages in a RecyclerView, one row per MessageModel. Each row has a switch
 * that turns the message on or off and a popup menu to edit it, delete it or view its contacts.
 * The listeners attached in onBindViewHolder look the model up again by adapter position, so they
 * act on msgList as it stands when clicked. Toggling writes the whole message back to Firebase
 * under messages/<userId>/<messageId>. The popup either removes that node or passes data through
 * the MyApplication singleton to EditMessageActivity or ViewContactsActivity. getFilter swaps
 * msgList for a search result while filterArr keeps the full list.
 */
package com.melvatia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.activity.EditMessageActivity;
import com.melvatia.activity.ViewContactsActivity;
import com.melvatia.model.MessageModel;
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MsgListAdapter extends RecyclerView.Adapter<MsgListAdapter.ViewHolder>
{
    /**
     * Rows currently shown. publishResults replaces this list with a filtered one, so holder
     * positions index it and not the full list.
     */
    private List<MessageModel> msgList;
    /**
     * Snapshot of the full list, taken on the first filter run and reused afterwards; null until
     * getFilter is first used. It holds the same MessageModel objects as msgList, so switch
     * changes made while a filter is active also show in it.
     */
    private List<MessageModel> filterArr;
    private Activity activity;
    private RecyclerView rvCustomMsg;
    private DatabaseReference messageDatabase;
    private List<UserMessageM> deletedMessagesMs = new ArrayList<>();
    /**
     * Shared scratch field, overwritten by every bind and every popup click; it only holds the
     * right model just after it is set.
     */
    private MessageModel model;
    private List<UserMessageContacts> userMessageContacts;

    private List<UserMessageContacts> generalMessageContacts = new ArrayList<>();
    private String generalMessage;
    private String generalMsgId;

    public MsgListAdapter(Activity activity, List<MessageModel> msgList, RecyclerView rvCustomMsg) {
        this.activity = activity;
        this.rvCustomMsg = rvCustomMsg;
        this.msgList = msgList;
    }

    @NonNull
    @Override
    public MsgListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        SharedPreferences pref = activity.getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", "");
        // A fresh reference to messages/<USER_ID> is built for each created holder from the id
        // kept in the MY_TEXT_BACK_DATA preferences.
        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        model = msgList.get(position);
        String messageType = model.getMessageType();
        // GENERAL rows hide their content container and divider, so the row collapses. Other types
        // show the text, with a divider under every row except the last.
        if (messageType.equalsIgnoreCase("GENERAL")) {
            holder.rel_itemContainer.setVisibility(View.GONE);
            holder.view_lineHorizontal.setVisibility(View.GONE);
        } else {
            holder.rel_itemContainer.setVisibility(View.VISIBLE);
            holder.tvMsg.setText(model.getMessage());
            if (holder.getAdapterPosition() == msgList.size() - 1) {
                holder.view_lineHorizontal.setVisibility(View.GONE);
            } else {
                holder.view_lineHorizontal.setVisibility(View.VISIBLE);
            }
        }
        System.out.println("messageType adapter::::::::: " + messageType);
        // The checked state is set from the model before the listener below is attached for this
        // row. A recycled holder's listener is dropped first, so setting the state writes nothing.
        holder.switch_msg.setOnCheckedChangeListener(null);
        if (model.isOn()) {
            holder.switch_msg.setChecked(true);
        } else {
            holder.switch_msg.setChecked(false);
        }

        // The switch is made visible for every type; only the icon's visibility depends on
        // GENERAL.
        if (model.getMessageType().equals("GENERAL")) {
            holder.switch_msg.setVisibility(View.VISIBLE);
            holder.iv_msg_icon.setVisibility(View.GONE);
        } else {
            holder.switch_msg.setVisibility(View.VISIBLE);
            holder.iv_msg_icon.setVisibility(View.VISIBLE);
        }

        // There is no default case, so a type outside these five keeps whatever icon the recycled
        // view last had.
        switch (messageType) {
            case "CALL":
                holder.iv_msg_icon.setImageResource(R.drawable.ic_call_list);
                break;
            case "WHATSAPP":
                holder.iv_msg_icon.setImageResource(R.drawable.whatsapp_grey);
                break;
            case "SKYPE":
                holder.iv_msg_icon.setImageResource(R.drawable.skype);
                break;
            case "FACEBOOK":
                holder.iv_msg_icon.setImageResource(R.drawable.ic_fb);
                break;
            case "MESSAGE":
                holder.iv_msg_icon.setImageResource(R.drawable.ic_message);
                break;

        }
        // The position indexes msgList, the rows shown (filtered after a search), as rlPopup does.
        holder.switch_msg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the holder's current position rather than the bound one, so a row that has
                // moved since binding still toggles its own message. The in-memory model is
                // updated before the write so a rebind shows the new state.
                MessageModel messageModel = MsgListAdapter.this.msgList.get(holder.getAdapterPosition());
                messageModel.setOn(isChecked);
                userMessageContacts = messageModel.getUserMessageContacts();
                String userId = messageModel.getUserId();
                String messageId = messageModel.getMessageId();
                String message = messageModel.getMessage();
                String messageType = messageModel.getMessageType();
                String date = messageModel.getDate();
                String forGroup = messageModel.getForGroup();
                String associatedGroupId = messageModel.getAssociatedGroupId();
                updateDatabase(userId, messageId, message, messageType, isChecked, MsgListAdapter.this.userMessageContacts, date, forGroup, associatedGroupId);
            }
        });
        holder.rlPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup gets plain values copied now, so a switch change made while the menu
                // is open is not seen by Edit, which passes the isOn read here.
                model = MsgListAdapter.this.msgList.get(holder.getAdapterPosition());
                userMessageContacts = model.getUserMessageContacts();
                popupEdit(v, model.getUserId(), model.getMessageId(), model.getMessage(), model.getMessageType(), model.isOn(),
                        MsgListAdapter.this.userMessageContacts);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(activity);
            }
        });

        // Every bind schedules a call that hides the transparent progress dialog 500 ms later, so
        // it closes shortly after rows start binding.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
            }
        }, 500);
    }

    /**
     * Builds a complete UserMessageM from the model's fields and writes it with setValue, so the
     * stored node ends up holding exactly these fields.
     */
    private void updateDatabase(String userId, String messageId, String message,
                                String messageType, boolean isOn, List<UserMessageContacts> userMessageContacts, String date,
                                String forGroup, String associatedGroupId) {
        UserMessageM userMessageM = new UserMessageM(userId, messageId, message, messageType, isOn, userMessageContacts, date, forGroup, associatedGroupId);
        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).setValue(userMessageM);
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsg;
        ImageView ivMore, iv_msg_icon;
        Switch switch_msg;
        RelativeLayout rlPopup, rel_rootView, rel_itemContainer;
        View view_lineHorizontal;

        public ViewHolder(View v) {
            super(v);
            tvMsg = v.findViewById(R.id.tvMsg);
            ivMore = v.findViewById(R.id.ivMore);
            switch_msg = v.findViewById(R.id.switch_msg);
            iv_msg_icon = v.findViewById(R.id.iv_msg_icon);
            rlPopup = v.findViewById(R.id.rlPopup);
            rel_rootView = v.findViewById(R.id.rel_rootView);
            rel_itemContainer = v.findViewById(R.id.rel_itemContainer);
            view_lineHorizontal = v.findViewById(R.id.view_lineHorizontal);
        }
    }

    /**
     * Builds a popup anchored to the tapped view, picks the menu resource by message type and
     * handles the chosen item.
     */
    @SuppressLint("RestrictedApi")
    private void popupEdit(View v, String userId, String messageId, String message, final String messageType, boolean isOn,
                           final List<UserMessageContacts> userMessageContacts) {

        final PopupMenu popup = new PopupMenu(activity, v);
        // Force the popup menu to show its icons via reflection
        try {
            // Looks through PopupMenu's own fields for mPopup and calls setForceShowIcon(true) on
            // it. If no such field exists the loop simply ends; any reflective failure is printed
            // and the menu is shown without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Inflating the Popup using xml file

        switch (messageType) {
            // CALL, WHATSAPP and MESSAGE share menu_special, GENERAL gets menu_general_message,
            // and SKYPE, FACEBOOK and any other type get the default menu.
            case "CALL":
                popup.getMenuInflater().inflate(R.menu.menu_special, popup.getMenu());
                break;
            case "WHATSAPP":
                popup.getMenuInflater().inflate(R.menu.menu_special, popup.getMenu());
                break;
            case "GENERAL":
                popup.getMenuInflater().inflate(R.menu.menu_general_message, popup.getMenu());
                break;
            case "MESSAGE":
                popup.getMenuInflater().inflate(R.menu.menu_special, popup.getMenu());
                break;
            default:
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
                break;
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are told apart by comparing their title text with string resources, so
                // menu titles must match R.string.edit, delete or view exactly. A title that
                // matches none of them does nothing but still consumes the click.
                if (item.getTitle().equals(activity.getString(R.string.edit))) {
                    // The edit screen gets its input from the MyApplication singleton, so these
                    // setters run before startActivity; only the message text travels in the
                    // intent.
                    MyApplication.getInstance().setUserMessageContacts(userMessageContacts);
                    MyApplication.getInstance().setEditMessageId(messageId);
                    MyApplication.getInstance().setMsgOn(isOn);
                    MyApplication.getInstance().setEditMessageType(messageType);
                    MyApplication.getInstance().setUsingFrom("Edit");

                    // For CALL and MESSAGE, each stored contact also becomes a SelectContactM
                    // built from its name, number, image, true, its start and end times and the
                    // current edit type. For example, two stored contacts give a two-entry
                    // selection list.
                    if (messageType.equalsIgnoreCase("CALL") || messageType.equalsIgnoreCase("MESSAGE")) {
                        List<SelectContactM> selectedContactMS = new ArrayList<>();
                        for (int i = 0; i < userMessageContacts.size(); i++) {
                            selectedContactMS.add(new SelectContactM(userMessageContacts.get(i).getMessageUserName(), userMessageContacts.get(i).getMessageUserContactNumber(),
                                    userMessageContacts.get(i).getContactImage(), true, userMessageContacts.get(i).getStartTime(), userMessageContacts.get(i).getEndTime(),
                                    MyApplication.getInstance().getEditMessageType()));
                        }
                        MyApplication.getInstance().setSelectedContactMsgList(selectedContactMS);
                    }
                    Intent intent = new Intent(activity, EditMessageActivity.class);
                    intent.putExtra("Message", message);
                    activity.startActivity(intent);

                } else if (item.getTitle().equals(activity.getString(R.string.delete))) {
                    MyApplication.getInstance().setDeletedMessageContacts(userMessageContacts);
                    // The Firebase node is removed before the message type is checked.
                    FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                    SharedPreferences.Editor prefEditor = activity.getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE).edit();
                    if (messageType.equals("GENERAL")) {
                        Toast.makeText(activity, activity.getString(R.string.cant_perform_action), Toast.LENGTH_LONG).show();
                    } else {
                        // WHATSAPP, SKYPE and FACEBOOK reset their matching _MESSAGE_CREATED
                        // preference to false; CALL, MESSAGE and other types change no preference.
                        switch (messageType) {
                            case "WHATSAPP":
                                prefEditor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED", false);
                                prefEditor.apply();
                                break;
                            case "SKYPE":
                                prefEditor.putBoolean("IS_SKYPE_MESSAGE_CREATED", false);
                                prefEditor.apply();
                                break;
                            case "FACEBOOK":
                                prefEditor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
                                prefEditor.apply();
                                break;
                            default:
                                int size = userMessageContacts != null ? userMessageContacts.size() : 0;
                                break;
                        }
                    }
                } else if (item.getTitle().equals(activity.getString(R.string.view))) {
                    // ViewContactsActivity reads the contacts from the singleton, so they are
                    // stored before it starts.
                    MyApplication.getInstance().setUserMessageContacts(userMessageContacts);
                    Intent intent = new Intent(activity, ViewContactsActivity.class);
                    activity.startActivity(intent);
                }
                return true;
            }
        });
        popup.show();
    }


    /**
     * A new Filter is returned on each call; all of them share filterArr and replace msgList when
     * they publish.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                List<MessageModel> FilteredArrList = new ArrayList<>();
                // The snapshot is taken only once, so the full list is the msgList that existed
                // when the first search ran.
                if (filterArr == null) {
                    filterArr = new ArrayList<>(msgList);
                }
                // A null or empty query returns the full snapshot, which restores every row.
                if (charSequence == null || charSequence.length() == 0) {
                    results.count = filterArr.size();
                    results.values = filterArr;
                } else {
                    // Query and messages are both lower-cased, so matching is a case-insensitive
                    // substring test: "Hi" matches "say hi there" but not "hey".
                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < filterArr.size(); i++) {
                        String message = filterArr.get(i).getMessage();
                        if (message.toLowerCase().contains(charSequence.toString())) {
                            FilteredArrList.add(filterArr.get(i));
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A null result becomes an empty list so that getItemCount and binding still work,
                // then the whole list is redrawn.
                msgList = (ArrayList<MessageModel>) filterResults.values;
                if (msgList == null) {
                    msgList = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }
}
