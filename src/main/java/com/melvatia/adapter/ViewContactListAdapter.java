/*
 * Shows the contacts a message is sent to, one name and number per row, with no click handling.
 * getFilter builds a filtered list from a snapshot taken on its first call and swaps it in as
 * contactList. Binding and getItemCount both read contactList, so they always follow the list
 * currently shown.
 */
package com.melvatia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only list of the contacts a message is sent to: name and number on each row.
 */
public class ViewContactListAdapter extends RecyclerView.Adapter<ViewContactListAdapter.ViewHolder> {

    private Context context;
    /**
     * Replaced by publishResults, so after filtering it is no longer the list passed to the
     * constructor.
     */
    private List<UserMessageContacts> contactList;
    /**
     * Null until the first filter call, then the full list that every query searches.
     */
    private List<UserMessageContacts> filterArr;

    public ViewContactListAdapter(Context context, List<UserMessageContacts> contactList) {
        this.context = context;
        this.contactList = contactList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes the current, possibly filtered, list.
        UserMessageContacts contact = contactList.get(position);
        holder.tvContactName.setText(contact.getMessageUserName());
        holder.tvContactNumber.setText(contact.getMessageUserContactNumber());
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvContactName, tvContactNumber;

        public ViewHolder(View itemView) {
            super(itemView);

            tvContactName = itemView.findViewById(R.id.tvContactName);
            tvContactNumber = itemView.findViewById(R.id.tvContactNumber);
        }
    }

    /**
     * Matches name or number by case-insensitive substring. The first call snapshots the full
     * list, so later queries search every contact; an empty query returns the whole snapshot.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (filterArr == null) {
                    // Copies only the list, not the contacts, so both lists share the same contact
                    // objects.
                    filterArr = new ArrayList<>(contactList);
                }

                if (constraint != null && constraint.length() != 0) {
                    String query = constraint.toString().toLowerCase();
                    ArrayList<UserMessageContacts> filtered = new ArrayList<>();
                    for (UserMessageContacts contact : filterArr) {
                        // A contact matches on either field: query "12" keeps a contact whose
                        // number contains 0123 even if its name has no 12.
                        if (contact.getMessageUserName().toLowerCase().contains(query)
                                || contact.getMessageUserContactNumber().toLowerCase().contains(query)) {
                            filtered.add(contact);
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    results.count = filterArr.size();
                    // Returns the snapshot object itself, so clearing the query makes contactList
                    // and filterArr the same list.
                    results.values = filterArr;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after performFiltering finishes on a worker thread, so
                // the swap and refresh happen where the RecyclerView reads the list.
                contactList = (List<UserMessageContacts>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
