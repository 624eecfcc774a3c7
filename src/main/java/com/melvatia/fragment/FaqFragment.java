/*
 * Shows a list of FAQ entries read live from Firebase under "faq_list", using the "english" child
 * when the device language is "en" and "spanish" otherwise. The listener is attached in onStart
 * and removed in onStop. Each update replaces the whole list and refreshes the adapter, which
 * holds the same list instance. The menu icon hands control to the hosting HomeActivity.
 */
package com.melvatia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.R;
import com.melvatia.activity.HomeActivity;
import com.melvatia.adapter.FAQListAdapter;
import com.melvatia.model.FAQListM;
import com.melvatia.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "FaqFragment";
    /**
     * Set only by newInstance; getInstance returns it, or else builds a fresh fragment without
     * storing it.
     */
    public static FaqFragment fragment = null;
    private View rootView;
    private ImageView ivMenu;
    private RecyclerView recycler_view;
    private FAQListAdapter faqListAdapter;
    private List<FAQListM> faqListMS = new ArrayList<>();
    private DatabaseReference faqListDatabase;
    private ValueEventListener faqEventListener;

    public FaqFragment() {
        //Blank constructor
    }

    public static FaqFragment newInstance() {
        fragment = new FaqFragment();
        return fragment;
    }

    public static FaqFragment getInstance() {
        if (fragment == null) {
            return new FaqFragment();
        } else {
            return fragment;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        // Any language other than "en", in any case, selects the Spanish list.
        if (MyApplication.getInstance().getDeviceLanguage().equalsIgnoreCase("en")) {
            faqListDatabase = FirebaseDatabase.getInstance().getReference("faq_list").child("english");
        } else {
            faqListDatabase = FirebaseDatabase.getInstance().getReference("faq_list").child("spanish");
        }

        init();
        return rootView;
    }


    /**
     * Initialization of all views
     */
    private void init() {
        ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(this);

        recycler_view = rootView.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter keeps faqListMS itself, so later changes to that list show once
        // notifyDataSetChanged is called.
        faqListAdapter = new FAQListAdapter(getActivity(), faqListMS);
        recycler_view.setAdapter(faqListAdapter);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cast throws ClassCastException unless the fragment is hosted by HomeActivity.
        if (id == R.id.ivMenu) {
            ((HomeActivity) getActivity()).performNavMenuAction();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        faqEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Firebase delivers the full node on every change, so the list is cleared first to
                // avoid repeating entries.
                faqListMS.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    FAQListM faqListM = data.getValue(FAQListM.class);
                    faqListMS.add(faqListM);

                }
                faqListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        };
        // Delivers the current data at once and again after each change until removed.
        faqListDatabase.addValueEventListener(faqEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with onStart, so a stop and restart cycle never leaves two listeners attached.
        faqListDatabase.removeEventListener(faqEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        faqListDatabase.removeEventListener(faqEventListener);
    }
}
