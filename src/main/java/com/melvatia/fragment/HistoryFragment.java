/*
 * Shows the signed-in user's entries from the Firebase "history/<userId>" node in a searchable
 * list, and can match an entry's number against the device's phone contacts. onCreateView builds
 * the database reference from the stored USER_ID. init then creates HistoryAdapter over the shared
 * historyList, and setEtSearch forwards typed text to the adapter's filter. onStart attaches a
 * value listener that refills the list in reverse snapshot order; onStop and onDestroy detach it.
 * checkNumberInContacts normalizes each contact number with GetCountryDialingCode and writes the
 * first matching contact's name back to the entry.
 */
package com.melvatia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.R;
import com.melvatia.activity.HomeActivity;
import com.melvatia.adapter.HistoryAdapter;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistoryFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "HistoryFragment";
    private View rootView;
    private ImageView ivMenu;
    private HistoryM historyM;
    private EditText etSearch;
    /**
     * Set only by newInstance and returned by getInstance when set.
     */
    public static HistoryFragment fragment;
    private HistoryAdapter historyAdapter;
    private DatabaseReference historyDatabase;
    private ValueEventListener historyEventListener;
    /**
     * Set when the current contact number starts with '+' and reset after it is used, so it is
     * false at the start of each contact row.
     */
    private boolean countryCodeWasAdded;
    /**
     * Shared by reference with HistoryAdapter, so it is mutated in place. Positions given to
     * checkNumberInContacts index into it.
     */
    private List<HistoryM> historyList = new ArrayList<>();

    /**
     * initialize instance
     *
     * @return fragment
     */
    public static HistoryFragment newInstance() {
        fragment = new HistoryFragment();
        return fragment;
    }

    /**
     * return the instance reference
     *
     * @return instance
     */
    public static HistoryFragment getInstance() {
        // Without a prior newInstance call, this returns a new, unstored fragment each time.
        if (fragment == null)
            return new HistoryFragment();
        else
            return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        SharedPreferences pref = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        // USER_ID must already be saved in MY_TEXT_BACK_DATA, because the history path is keyed by
        // it.
        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(userId);
        init();
        setEtSearch();
        return rootView;
    }

    /**
     * Init
     */
    private void init() {
        ivMenu = rootView.findViewById(R.id.ivMenu);
        etSearch = rootView.findViewById(R.id.etSearch);
        ivMenu.setOnClickListener(this);

        /*Recycler view*/
        RecyclerView rvHistory = rootView.findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter also receives this fragment, alongside the shared list and the RecyclerView.
        historyAdapter = new HistoryAdapter(getActivity(), historyList, rvHistory, this);
        rvHistory.setAdapter(historyAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is hidden 750 ms after data arrives or an error is reported, or by the 10
        // second fallback at the end of this method.
        if (getActivity() != null)
            Utils.showTransparentDialog(getActivity());
        historyEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each callback carries the whole history node, so the list is rebuilt from
                // scratch.
                historyList.clear();
                for (DataSnapshot parentSnapshot : dataSnapshot.getChildren()) {
                    HistoryM historyEntry = parentSnapshot.getValue(HistoryM.class);
                    historyList.add(historyEntry);
                }
                // Reverses the order in which the snapshot delivered its children, so the last
                // child is shown at the top: children A, B, C display as C, B, A.
                Collections.reverse(historyList);
                historyAdapter.notifyDataSetChanged();
                // Once the fragment is detached the delayed hide is skipped here, and only the 10
                // second fallback remains to close the dialog.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.hideTransparentProgressDialog();
                                }
                            }, 750);
                        }
                    });

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, error.getMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideTransparentProgressDialog();
                    }
                }, 750);
            }
        };
        historyDatabase.addValueEventListener(historyEventListener);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
            }
        }, 10000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The host activity must be a HomeActivity, or this cast throws ClassCastException.
            case R.id.ivMenu:
                ((HomeActivity) getActivity()).performNavMenuAction();
                break;
        }
    }

    /**
     * Search through data
     */
    private void setEtSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = charSequence.toString();
                historyAdapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Look up the history entry's number in the contact list and store the matching contact name
     *
     * @param pos position of the history entry
     */
    public void checkNumberInContacts(int pos) {
        // The dialog is hidden 750 ms after a match, and only by the 10 second fallback when no
        // contact matches.
        Utils.showTransparentDialog(getActivity());
        // historyM is the same object as the list entry, so the name set on it below also updates
        // the list. pos must be a valid index.
        historyM = historyList.get(pos);
        SharedPreferences pref = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        final Set<String> numberList = new HashSet<>();
        // Reads every phone row of the device contacts with all columns, so a contact with several
        // numbers is visited once per number.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            numberList.add(phoneNumber);
            if (phoneNumber.startsWith("+")) {
                countryCodeWasAdded = true;
            }
            // Example: "+1 555-010-2000" starts with '+', so it becomes "+15550102000". "(555)
            // 010-2000" has no '+', so it keeps its 10 digits and gets "+" plus the SIM country's
            // dialing code. An 11-digit "15550102000" without '+' is first cut to its last 10
            // digits.
            String cleanPhone = phoneNumber.replaceAll("[\\D]", "");
            String phoneNo;
            if (!countryCodeWasAdded) {
                if (cleanPhone.length() > 10) {
                    cleanPhone = cleanPhone.substring(cleanPhone.length() - 10);
                }
                // If the SIM country has no entry in CountryCodes, the code is empty and the
                // result is "+" followed by the digits alone.
                phoneNo = "+" + GetCountryDialingCode() + cleanPhone;
            } else {
                phoneNo = "+" + cleanPhone;
                countryCodeWasAdded = false;
            }
            System.out.println("Final Number is: " + phoneNo);
            // Loose match: the numbers are equal, or either one ends with the other, so a stored
            // "5551234567" matches "+15551234567". An empty number matches no contact. Only the
            // first matching contact is used, because the loop breaks after it.
            if (!historyM.getMessageUserContactNo().isEmpty() && (phoneNo.equals(historyM.getMessageUserContactNo()) || phoneNo.endsWith(historyM.getMessageUserContactNo()) || historyM.getMessageUserContactNo().endsWith(phoneNo))) {
                // Writes the whole entry, now carrying the contact name, back to
                // history/<userId>/<historyId>, replacing the stored value.
                DatabaseReference database = FirebaseDatabase.getInstance().getReference("history").child(userId).child(historyM.getHistoryId());
                historyM.setUserName(name);
                database.setValue(historyM);
                historyList.get(pos).setUserName(name);
                // Refreshes only the changed row rather than the whole list.
                historyAdapter.notifyItemChanged(pos);
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.hideTransparentProgressDialog();
                                }
                            }, 750);
                        }
                    });
                break;
            }
        }
        // The cursor is closed after the loop ends, both after a break on a match and after the
        // last row.
        cursor.close();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideTransparentProgressDialog();
            }
        }, 10000);
    }

    /**
     * Get Country dialing code
     *
     * @return dialing code
     */
    private String GetCountryDialingCode() {
        // Each CountryCodes entry is split on a comma. The first entry whose second field equals
        // the upper-cased SIM country ISO supplies its first field as the result. If no entry
        // matches, the empty string is returned.
        String countryID = "";
        String countryDialingCode = "";
        TelephonyManager telephonyMngr = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        countryID = telephonyMngr.getSimCountryIso().toUpperCase();
        String[] countryCodeList = getActivity().getResources().getStringArray(R.array.CountryCodes);
        for (String countryCode : countryCodeList) {
            String[] countryCodeArray = countryCode.split(",");
            if (countryCodeArray[1].trim().equals(countryID.trim())) {
                countryDialingCode = countryCodeArray[0];
                break;
            }
        }
        return countryDialingCode;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the listener added in onStart, so its callbacks no longer touch the list while
        // the fragment is stopped.
        historyDatabase.removeEventListener(historyEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        historyDatabase.removeEventListener(historyEventListener);
    }

}
