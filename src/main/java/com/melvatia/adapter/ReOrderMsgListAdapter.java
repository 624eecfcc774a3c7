/*
 * Shows messages in a RecyclerView whose rows can be dragged into a new order, and keeps that
 * order in the MyApplication singleton. Pressing anywhere on a row asks the OnStartDragListener to
 * start dragging that holder. Each move reported through onItemMove shifts the entry in msgList,
 * animates it and publishes the list. Rows are drawn like the main message list but without a
 * switch or popup.
 */
package com.melvatia.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.helper.ItemTouchHelperAdapter;
import com.melvatia.helper.OnStartDragListener;
import com.melvatia.model.MessageModel;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.List;

public class ReOrderMsgListAdapter extends RecyclerView.Adapter<ReOrderMsgListAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * The caller's list is changed in place by onItemMove and then handed to MyApplication.
     */
    private List<MessageModel> msgList;
    private Activity activity;
    private final OnStartDragListener mDragStartListener;
    public ReOrderMsgListAdapter(Activity activity, List<MessageModel> msgList, OnStartDragListener dragStartListener) {
        this.mDragStartListener = dragStartListener;
        this.activity = activity;
        this.msgList = msgList;
    }

    @NonNull
    @Override
    public ReOrderMsgListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_list_reorder, parent, false);
        return new ReOrderMsgListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReOrderMsgListAdapter.ViewHolder holder, int position) {
        MessageModel model = msgList.get(position);
        String messageType = model.getMessageType();
        // GENERAL rows hide their container and divider; other rows show the text and, at first, a
        // divider.
        if (messageType.equalsIgnoreCase("GENERAL")) {
            holder.rel_itemContainer.setVisibility(View.GONE);
            holder.view_lineHorizontal.setVisibility(View.GONE);
        } else {
            holder.rel_itemContainer.setVisibility(View.VISIBLE);
            holder.view_lineHorizontal.setVisibility(View.VISIBLE);
            holder.tvMsg.setText(model.getMessage());
        }

        // There is no default case, so an unknown type keeps the icon left in the recycled view.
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


        // Only the last row drops its divider here; earlier rows keep the VISIBLE set above, and
        // GENERAL rows stay hidden.
        if (holder.getAdapterPosition() == msgList.size() - 1) {
            holder.view_lineHorizontal.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(activity);
            }
        });
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press anywhere on the row, not only on ivDrag, starts the drag. Returning
                // false leaves the event unconsumed so the click listener still runs.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The row is taken out and put back at the new position, so the list shifts the rows in
        // between just as notifyItemMoved does, even when a fast drag skips positions.
        msgList.add(toPosition, msgList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // The list is stored in the singleton after every single move, so the saved order always
        // matches the screen. For example, [A, B, C] moved from 0 to 2 is stored as [B, C, A].
        MyApplication.getInstance().setUserMsgsList(msgList);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsg;
        ImageView iv_msg_icon, ivDrag;
        RelativeLayout rel_itemContainer;
        View view_lineHorizontal;

        public ViewHolder(View v) {
            super(v);
            tvMsg = v.findViewById(R.id.tvMsg);
            ivDrag = v.findViewById(R.id.ivDrag);
            iv_msg_icon = v.findViewById(R.id.iv_msg_icon);
            rel_itemContainer = v.findViewById(R.id.rel_itemContainer);
            view_lineHorizontal = v.findViewById(R.id.view_lineHorizontal);
        }
    }
}
