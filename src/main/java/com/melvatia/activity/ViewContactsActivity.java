/*
 * Shows the application's user-message contacts in a vertical RecyclerView and filters them as the
 * user types in the search box. The adapter is built first, so the text watcher and the recycler
 * share the same instance. Both the back arrow and the system back button close the screen and
 * then hide the keyboard.
 */
package com.melvatia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvatia.R;
import com.melvatia.adapter.ViewContactListAdapter;
import com.melvatia.support.MyApplication;

public class ViewContactsActivity extends AppCompatActivity {

    private ImageView ivBack;
    private EditText etSearchMsg;
    private RecyclerView rvAssociatedContacts;
    private ViewContactListAdapter viewContactListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contacts);
        init();
    }
    private void init(){
        // The adapter must exist before the text watcher can fire, so it is created from the
        // application's contact list before any view is set up.
        viewContactListAdapter = new ViewContactListAdapter(getApplicationContext(), MyApplication.getInstance().getUserMessageContacts());
        ivBack = (ImageView) findViewById(R.id.ivBack);
        etSearchMsg = (EditText) findViewById(R.id.etSearchMsg);

        // The arrow goes through onBackPressed, so it also gets the keyboard hiding done there.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        etSearchMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke passes the whole current text of the box to the adapter's filter,
                // and clearing the box passes an empty string.
                viewContactListAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rvAssociatedContacts = (RecyclerView) findViewById(R.id.rvAssociatedContacts);
        rvAssociatedContacts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvAssociatedContacts.setAdapter(viewContactListAdapter);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. The keyboard is then hidden using the search
        // field's window token, and any failure there is only printed.
        super.onBackPressed();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(etSearchMsg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Hide Keyboard Error: "+e.getMessage());
        }
    }
}
