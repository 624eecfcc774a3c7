/*
 * Shows history entries in a RecyclerView and keeps Firebase in step with what is shown. Binding a
 * row rewrites its date into one form and saves any change to history/USER_ID/historyId. It also
 * asks the hosting fragment to resolve unknown names until a shared application flag is set, and
 * picks an icon from the entry type. The delete button confirms with a dialog, then removes the
 * entry from Firebase, the shown list and the filter snapshot. getFilter narrows the shown list by
 * user name, working from a snapshot taken at the first search.
 */
package com.melvatia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.R;
import com.melvatia.fragment.HistoryFragment;
import com.melvatia.support.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private Activity activity;
    /**
     * Adapter position of the row bound most recently; the date rewrite uses it to update the
     * matching local entry.
     */
    private int POSITION = 0;
    private List<HistoryM> historyList;
    /**
     * Entry of the row being bound; each bind overwrites it, so it only describes the current row
     * while onBindViewHolder runs.
     */
    private HistoryM historyM;
    private RecyclerView rvMessage;
    private HistoryFragment historyFragment;
    /**
     * Full list copied from historyList on the first filter run and used as the source of every
     * later search. It is null until then, which the delete path checks.
     */
    private List<HistoryM> filterArr;

    /**
     * historyList is kept by reference, so the caller's list is the one shown and the one that
     * loses deleted rows, until a filter result replaces it.
     */
    public HistoryAdapter(Activity activity, List<HistoryM> historyList, RecyclerView rvMessage,
            HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
        this.activity = activity;
        this.rvMessage = rvMessage;
        this.historyList = historyList;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        historyM = historyList.get(position);
        POSITION = holder.getAdapterPosition();
        // The USER_ID value from shared preferences keys the Firebase node that a rewritten date
        // is saved under.
        String phoneNo = activity.getSharedPreferences("MY_TEXT_BACK_DATA",
                Context.MODE_PRIVATE)
                .getString("USER_ID", null);
        // Copied to final locals so the delete dialog, which runs later, still refers to this row
        // and not to whatever the historyM field holds by then.
        final String userImage = historyM.getUserImage();
        final String historyType = historyM.getHistoryType();
        final String userId = historyM.getUserId();
        final String historyId = historyM.getHistoryId();
        holder.tvMessage.setText(historyM.getUserMessage());
        String dateStr = historyM.getDate();
        // Both read and write the one form every history writer uses: the hour as 01–12 with the
        // AM/PM marker.
        DateFormat readFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
        DateFormat writeFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
        try {
            // A date stored in another shape is rewritten in the one form and saved back
            Date date = readFormat.parse(dateStr);
            String result = writeFormat.format(date);
            // A stored "Jan 5, 2020 02:30 PM" formats to "Jan 05, 2020 02:30 PM". That differs,
            // so it is written to history/USER_ID/historyId. The local row gets the new value too,
            // so a later bind sees equal strings and writes nothing.
            if (!dateStr.equals(result)) {
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("history")
                        .child(phoneNo)
                        .child(historyM.getHistoryId());
                historyM.setDate(result);
                databaseReference.setValue(historyM);
                historyList.get(POSITION).setDate(result);
                holder.tvDate.setText(result);
            } else {
                holder.tvDate.setText(historyM.getDate());
            }
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tvDate.setText(historyM.getDate());
        }
        // Until the flag on the application singleton is set, an unknown name asks the fragment to
        // look up the row's number in the contacts. The row still shows the contact number
        // meanwhile, also when the lookup throws.
        if (!MyApplication.getInstance().isHistoryUpdated()) {
            if (historyM.getUserName().equalsIgnoreCase("unknown")) {
                try {
                    historyFragment.checkNumberInContacts(holder.getAdapterPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("CATCH History Contact Name: " + e.getMessage());
                    holder.tvName.setText(historyM.getMessageUserContactNo());
                }
                holder.tvName.setText(historyM.getMessageUserContactNo());
            } else {
                holder.tvName.setText(historyM.getUserName());
            }
        } else {
            if (historyM.getUserName().equalsIgnoreCase("unknown")) {
                holder.tvName.setText(historyM.getMessageUserContactNo());
            } else {
                holder.tvName.setText(historyM.getUserName());
            }
        }
        // Each listed type has its own icon. GENERAL chooses the call or message icon from the
        // incoming type and falls back to the call icon if that check throws, for example when the
        // incoming type is null.
        switch (historyType) {
            case "CALL":
                holder.ivIcon.setImageResource(R.drawable.ic_call_list);
                break;
            case "MESSAGE":
                holder.ivIcon.setImageResource(R.drawable.ic_message);
                break;
            case "FACEBOOK":
                holder.ivIcon.setImageResource(R.drawable.ic_fb);
                break;
            case "SKYPE":
                holder.ivIcon.setImageResource(R.drawable.skype);
                break;
            case "WHATSAPP":
                holder.ivIcon.setImageResource(R.drawable.whatsapp_grey);
                break;
            case "GENERAL":
                try {
                    if (historyM.getIncomingType().equalsIgnoreCase("CALL")) {
                        holder.ivIcon.setImageResource(R.drawable.ic_call_list);
                    } else {
                        holder.ivIcon.setImageResource(R.drawable.ic_message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("CATCH History GEN: " + e.getMessage());
                    holder.ivIcon.setImageResource(R.drawable.ic_call_list);
                }
                break;
        }
        // With no image URL, the view is cleared of the image it showed before.
        if (userImage != null && userImage.length() > 0) {
            Picasso.get().load(userImage).into(holder.iv_userImage);
        } else {
            holder.iv_userImage.setImageDrawable(null);
        }
        holder.ivDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.delete_entry))
                        .setMessage(activity.getString(R.string.delete_history_entry))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The entry is removed under the row's own userId, not under the
                                // USER_ID preference used for the date write-back.
                                FirebaseDatabase.getInstance().getReference("history")
                                        .child(userId)
                                        .child(historyId)
                                        .removeValue();
                                // Uses the position at click time, so the clicked row is removed
                                // even if rows moved since binding. The filter's snapshot loses
                                // it too, so it does not come back when the search is cleared.
                                HistoryM removed = historyList.remove(holder.getAdapterPosition());
                                if (filterArr != null) {
                                    filterArr.remove(removed);
                                }
                                // A full refresh makes every visible row rebind against the
                                // shortened list.
                                notifyDataSetChanged();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
        // Binding the last row sets the application-wide flag; after that, every bind skips the
        // contact lookup.
        if (!MyApplication.getInstance().isHistoryUpdated()) {
            if (holder.getAdapterPosition() == historyList.size() - 1) {
                MyApplication.getInstance().setHistoryUpdated(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Finds the row's views once when the holder is created, so each bind only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvView, tvMessage, tvDate;
        ImageView ivIcon, ivDeleteIcon;
        RelativeLayout rlIcon;
        CircleImageView iv_userImage;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvView = view.findViewById(R.id.tvView);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvDate = view.findViewById(R.id.tvDate);
            ivIcon = view.findViewById(R.id.ivIcon);
            ivDeleteIcon = view.findViewById(R.id.ivDeleteIcon);
            rlIcon = view.findViewById(R.id.rlIcon);
            iv_userImage = view.findViewById(R.id.iv_userImage);
        }
    }

    /**
     * Each call returns a new Filter, but all of them share filterArr, so the snapshot is taken
     * once per adapter.
     */
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<HistoryM> FilterList = new ArrayList<>();
                // The snapshot is the list shown at the first search; rows added to historyList
                // afterwards are not in it.
                if (filterArr == null) {
                    filterArr = new ArrayList<>(historyList);
                }
                // A null or empty query returns the snapshot object itself, not a copy, so after a
                // search is cleared historyList and filterArr are the same list.
                if (constraint == null || constraint.length() == 0) {
                    results.count = filterArr.size();
                    results.values = filterArr;
                } else {
                    // Matching is a case-insensitive substring test on the user name: the query
                    // "Ann" becomes "ann" and keeps a row named "Joanna".
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < filterArr.size(); i++) {
                        String userName = filterArr.get(i).getUserName();

                        if (userName.toLowerCase().contains(constraint.toString())) {
                            FilterList.add(filterArr.get(i));
                        }
                    }
                    results.count = FilterList.size();
                    results.values = FilterList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced rather than edited; a null result becomes an empty
                // list so getItemCount and binding keep working.
                historyList = (ArrayList<HistoryM>) results.values;
                if (historyList == null) {
                    historyList = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }

}
