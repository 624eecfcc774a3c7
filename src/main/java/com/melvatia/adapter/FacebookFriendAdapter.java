/*
 * Shows each PredefinedMessageM's message text in the name field of the contact row layout, one
 * row per list entry. It adds no click handling.
 */
package com.melvatia.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.model.PredefinedMessageM;

import java.util.List;

public class FacebookFriendAdapter extends RecyclerView.Adapter<FacebookFriendAdapter.ViewHolder> {

    Activity activity;
    Context context;
    RecyclerView rvCustomMsg;
    /**
     * Read by position when binding and sized in getItemCount.
     */
    List<PredefinedMessageM> msgList;

    public FacebookFriendAdapter(Context context, List<PredefinedMessageM> msgList, RecyclerView rvCustomMsg) {
        this.context = context;
        this.rvCustomMsg = rvCustomMsg;
        this.msgList = msgList;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_list, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Only the message text is bound. The other views in item_contact_list keep whatever the
        // layout defines, because nothing here ever changes them.
        PredefinedMessageM predefinedMessage = msgList.get(position);
        holder.tvContactName.setText(predefinedMessage.getMessage());


    }

    @Override
    public int getItemCount() {

        // The row count follows the message list size, so an empty list shows no rows.
        return msgList.size();
    }

    /**
     * Holds only the name TextView, looked up once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvContactName;

        public ViewHolder(View itemView) {
            super(itemView);

            tvContactName = itemView.findViewById(R.id.tvContactName);

        }
    }


}
