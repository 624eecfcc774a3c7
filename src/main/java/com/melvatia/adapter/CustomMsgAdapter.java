/*
 * Lists predefined messages in a RecyclerView, one text row each, and hands the tapped message's
 * text to the screen that hosts the list. The host is found by the runtime type of the Context
 * given to the constructor. When that context is an AddMessageActivity or an EditMessageActivity,
 * its disableCustomMsgView receives the text. With any other context, a tap does nothing.
 */
package com.melvatia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.activity.AddMessageActivity;
import com.melvatia.activity.EditMessageActivity;
import com.melvatia.model.PredefinedMessageM;

import java.util.List;

public class CustomMsgAdapter extends RecyclerView.Adapter<CustomMsgAdapter.ViewHolder> {

    private Context context;
    private RecyclerView rvCustomMsg;
    /**
     * Read by position when binding and sized in getItemCount. The adapter never changes this
     * list.
     */
    private List<PredefinedMessageM> msgList;

    public CustomMsgAdapter(Context context, List<PredefinedMessageM> msgList, RecyclerView rvCustomMsg) {
        this.context = context;
        this.rvCustomMsg = rvCustomMsg;
        this.msgList = msgList;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_custom_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // predefinedMessage is final so the click listener captures the message bound at this point. The listener
        // is set again on every bind, so a recycled row reports its new message.
        final PredefinedMessageM predefinedMessage = msgList.get(position);
        holder.tvMessage.setText(predefinedMessage.getMessage());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The Context is cast only after instanceof confirms its type, so the cast cannot
                // throw here.
                if (context instanceof AddMessageActivity)
                {
                    ((AddMessageActivity)context).disableCustomMsgView(predefinedMessage.getMessage());
                }
                else if (context instanceof EditMessageActivity)
                {
                    ((EditMessageActivity)context).disableCustomMsgView(predefinedMessage.getMessage());
                }


            }
        });

    }

    @Override
    public int getItemCount() {

        return msgList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvMessage;

        public ViewHolder(View itemView) {
            super(itemView);

            // Looked up once for each inflated row and then reused each time the row is rebound.
            tvMessage = itemView.findViewById(R.id.tvMessage);
        }
    }


}
