/*
 * Shows group contacts as rows with a name, a bracketed number and a check icon, and lets the user
 * toggle each row. A tap flips the model's selected flag and either adds the model to the list
 * held by MyApplication or removes it from that list by number; other screens read that list.
 * getFilter swaps contactList for a filtered list built from a one-time snapshot. Both lists hold
 * the same model objects, so selections made while filtered survive clearing the filter.
 */
package com.melvatia.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.model.GroupListModel;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Group contact picker list with a check box on each row. The selected flag lives on each
 * GroupListModel, and the chosen entries are kept in the application-wide selected group list.
 */
public class SelectGroupAdapter extends RecyclerView.Adapter<SelectGroupAdapter.ViewHolder> {

    private Activity activity;
    /**
     * The list the rows show; publishResults replaces it, so after filtering it is a different
     * list from the one passed in.
     */
    private List<GroupListModel> contactList;
    /**
     * Null until the first filter call, then the full list that every query searches.
     */
    private List<GroupListModel> filterArr;

    public SelectGroupAdapter(Activity activity, List<GroupListModel> contactList) {
        this.activity = activity;
        this.contactList = contactList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        GroupListModel groupListModel = contactList.get(position);
        holder.tvContactName.setText(groupListModel.getGroupName());
        // For a contact number 123 the row shows (123).
        String number = "(" + groupListModel.getContactNum() + ")";
        holder.tvContactNumber.setText(number);

        // Both branches set the icon because recycled holders keep the previous row's background.
        if (groupListModel.isSelected()) {
            holder.ivSelect.setBackgroundResource(R.drawable.check_box);
        } else {
            holder.ivSelect.setBackgroundResource(R.drawable.ic_uncheck);
        }

        // A new listener is set on every bind, replacing the one from the holder's previous row.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(activity);

                // Read at click time, since the bound position is stale after filtering.
                GroupListModel groupListModel = contactList.get(holder.getAdapterPosition());
                List<GroupListModel> selectedList = MyApplication.getInstance().getSelectedGroupContactList();

                if (groupListModel.isSelected()) {
                    holder.ivSelect.setBackgroundResource(R.drawable.ic_uncheck);
                    groupListModel.setSelected(false);

                    // Matched by number: in the edit screen the list was pre-filled with other
                    // objects for the same contacts.
                    for (int i = selectedList.size() - 1; i >= 0; i--) {
                        if (selectedList.get(i).getContactNum().equals(groupListModel.getContactNum())) {
                            selectedList.remove(i);
                        }
                    }
                } else {
                    holder.ivSelect.setBackgroundResource(R.drawable.check_box);
                    groupListModel.setSelected(true);
                    // Appends the model object itself, the same object whose flag was just set.
                    selectedList.add(groupListModel);
                }
                // The list was changed in place; setting it back also passes the result through
                // MyApplication's setter.
                MyApplication.getInstance().setSelectedGroupContactList(selectedList);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlSelect;
        TextView tvContactName, tvContactNumber;
        ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);

            ivSelect = itemView.findViewById(R.id.ivSelect);
            rlSelect = itemView.findViewById(R.id.rlSelect);
            tvContactName = itemView.findViewById(R.id.tvContactName);
            tvContactNumber = itemView.findViewById(R.id.tvContactNumber);
        }
    }

    /**
     * Matches contact names by case-insensitive substring. The first call snapshots the full list,
     * so later queries search every contact; an empty query returns the whole snapshot.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (filterArr == null) {
                    filterArr = new ArrayList<>(contactList);
                }

                if (constraint != null && constraint.length() != 0) {
                    // Lowercasing both sides makes the match case-insensitive: query "AN" becomes
                    // "an" and matches "Dan" and "Anna".
                    String query = constraint.toString().toLowerCase();
                    ArrayList<GroupListModel> filtered = new ArrayList<>();
                    for (GroupListModel model : filterArr) {
                        if (model.getGroupName().toLowerCase().contains(query)) {
                            filtered.add(model);
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    results.count = filterArr.size();
                    // Returns the snapshot object itself, so after the query is cleared
                    // contactList and filterArr are the same list.
                    results.values = filterArr;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering on a worker thread and this method on the main
                // thread, so the list swap and refresh happen where the RecyclerView reads them.
                contactList = (List<GroupListModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
