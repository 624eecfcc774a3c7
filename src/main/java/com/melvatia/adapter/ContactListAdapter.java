/*
 * Shows contacts in a RecyclerView with a checkbox on each row, and keeps the checked contacts in
 * a list that is passed to MyApplication after each change. The mode from
 * MyApplication.getUsingFrom decides where that list starts: "Add" sets a fresh empty list in the
 * constructor, and "Edit" reloads the stored list on every bind. Tapping a row's select area flips
 * the contact's selected flag, updates the list and writes it back. getFilter narrows the shown
 * contacts by name, searching a full copy it saves on first use.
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
import com.melvatia.model.SelectContactM;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {

    private Activity activity;
    private RecyclerView rvContact;
    /**
     * The list currently shown. publishResults replaces it with filter output, so adapter
     * positions index this list.
     */
    private List<SelectContactM> contactList;
    /**
     * A copy of the full contact list made by the first filter run. Later queries search this
     * copy, so clearing the query brings every contact back.
     */
    private List<SelectContactM> filterArr;

    /**
     * Selected contacts, matched to rows by contact number.
     */
    private List<SelectContactM> selectedMsgContacts = new ArrayList<>();

    public ContactListAdapter(Activity activity, List<SelectContactM> contactList, RecyclerView rvContact) {
        this.activity = activity;
        this.rvContact = rvContact;
        this.contactList = contactList;
        // The "Add" mode starts an empty selection once, when its contact list is shown.
        if (MyApplication.getInstance().getUsingFrom().equalsIgnoreCase("Add")) {
            MyApplication.getInstance().setSelectedContactMsgList(selectedMsgContacts);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {


        // This runs on every bind. "Edit" takes the stored list, and any other mode keeps the
        // current one. The comparison ignores case, and an exception here is only logged.
        try
        {
            if (MyApplication.getInstance().getUsingFrom().equalsIgnoreCase("Edit"))
            {
                selectedMsgContacts = MyApplication.getInstance().getSelectedContactMsgList();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("CATCH SelectedMsgContacts ; " + e.getMessage());
        }

        // Covers a null stored list in Edit mode, so the add and remove calls below always have a
        // list to work on.
        if (selectedMsgContacts == null)
        {
            selectedMsgContacts = new ArrayList<>();
        }


        SelectContactM selectContactM = contactList.get(position);
        holder.tvContactName.setText(selectContactM.getName());
        // For example, the number 5551234 is shown as (5551234).
        String number = "(" + selectContactM.getContactNumber() + ")";
        holder.tvContactNumber.setText(number);


        // The checkbox image comes from the model's own flag, so a recycled row shows the state of
        // the contact it is now bound to.
        if (selectContactM.isSelected()) {
            holder.ivSelect.setBackgroundResource(R.drawable.check_box);
        } else {
            holder.ivSelect.setBackgroundResource(R.drawable.ic_uncheck);
        }

        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideKeyboard(activity);

                // getAdapterPosition gives the row's position at click time, while the captured
                // position can be out of date after the data changes.
                SelectContactM selectContactM = contactList.get(holder.getAdapterPosition());

                if (selectContactM.isSelected()) {

                    holder.ivSelect.setBackgroundResource(R.drawable.ic_uncheck);
                    selectContactM.setSelected(false);

                    // Walks backward so that removing entry i does not shift the entries still to
                    // be checked. Every entry with this number is removed, not just the first one.
                    for (int i = selectedMsgContacts.size() - 1; i >= 0; i--)
                    {
                        if (selectedMsgContacts.get(i).getContactNumber().equals(contactList.get(holder.getAdapterPosition()).getContactNumber()))
                        {
                            selectedMsgContacts.remove(i);
                        }
                    }

                    MyApplication.getInstance().setSelectedContactMsgList(selectedMsgContacts);
                } else {

                    holder.ivSelect.setBackgroundResource(R.drawable.check_box);
                    selectContactM.setSelected(true);

                    // Adds the same model object that the row shows.
                    selectedMsgContacts.add(selectContactM);

                    MyApplication.getInstance().setSelectedContactMsgList(selectedMsgContacts);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.hideKeyboard(activity);
            }
        });


        // Drop selected contacts that share a number with an earlier entry
        if (selectedMsgContacts.size() > 1)
        {
            for (int i = 0; i < selectedMsgContacts.size(); i++)
            {
                String earlierNumber = selectedMsgContacts.get(i).getContactNumber();

                // Example with numbers [A, B, A, A]: for i=0, k=3 removes an A, then k=2 removes
                // an A, and k=1 keeps B. The result is [A, B]. Going backward keeps the indices
                // below k valid after each removal.
                for (int k = selectedMsgContacts.size() - 1; k > i; k--)
                {
                    if (earlierNumber.equals(selectedMsgContacts.get(k).getContactNumber()))
                    {
                        selectedMsgContacts.remove(k);
                    }
                }
            }
            // The list is written back only when there were at least two entries to compare.
            MyApplication.getInstance().setSelectedContactMsgList(selectedMsgContacts);
        }


        System.out.println("Size is; " + selectedMsgContacts.size());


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
     * Each call returns a new Filter. Under the Filter contract, performFiltering runs off the
     * main thread and publishResults runs on it.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<SelectContactM> filtered = new ArrayList<>();

                // contactList is replaced only in publishResults, so this first copy holds the
                // unfiltered contacts for all later queries.
                if (filterArr == null) {
                    filterArr = new ArrayList<>(contactList);
                }

                if (constraint != null && constraint.length() != 0) {
                    // The test is a case-insensitive substring match on the name. For example,
                    // "an" matches both "Daniel" and "ANNA".
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < filterArr.size(); i++) {
                        String name = filterArr.get(i).getName();
                        if (name.toLowerCase().contains(constraint.toString())) {
                            filtered.add(filterArr.get(i));
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    // A null or empty query returns the saved full list itself.
                    results.count = filterArr.size();
                    results.values = filterArr;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                contactList = (ArrayList<SelectContactM>) results.values;

                // Keeps getItemCount and binding from reading a null list when the results carry
                // no values.
                if (contactList == null) {
                    contactList = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }

}
