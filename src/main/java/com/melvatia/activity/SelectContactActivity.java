/*
 * Lets the user pick either a contact or a group by swapping a list fragment into the fmLayout
 * container and restyling the two tab-like text views to show which mode is active. onCreate shows
 * the contact list first and then init wires the clicks. Each tab handler sets the header text,
 * swaps the highlight styles and replaces the fragment. Choosing the group tab also sets the
 * application-wide creating-group-message flag, which onDestroy clears again.
 */
package com.melvatia.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.fragment.ContactListFragment;
import com.melvatia.fragment.GroupListFragment;
import com.melvatia.support.MyApplication;

public class SelectContactActivity extends AppCompatActivity implements  View.OnClickListener {

    private TextView tvContact, tvGroup, tv_header;
    private ImageView ivBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        // The contact list only needs the fmLayout container from the layout inflated just above,
        // so it is committed before the views are looked up in init.
        contactListFragment();
        init();
    }

    private void init(){

        tvContact     = (TextView)      findViewById(R.id.tvContact);
        tvGroup       = (TextView)      findViewById(R.id.tvGroup);
        ivBack        = (ImageView)     findViewById(R.id.ivBack);
        tv_header     = (TextView)      findViewById(R.id.tv_header);

        ivBack.setOnClickListener(this);
        tvContact.setOnClickListener(this);
        tvGroup.setOnClickListener(this);
    }

    @Override
    public void onClick(View view){

        // The header text is set here, and the helper then swaps the styles and the fragment.
        switch (view.getId()){

            case R.id.tvContact:
                tv_header.setText(getString(R.string.select_contact));
                setTvContact();
                break;

            case R.id.tvGroup:
                tv_header.setText(getString(R.string.select_group));
                setTvGroup(view);
                break;

            case R.id.ivBack:
                finish();
                break;

            default:
                break;
        }
    }




        /**
         * Highlights the contact tab with the blue background, dims the group tab and replaces the
         * fragment. It leaves the creating-group flag alone, so a switch from groups back to
         * contacts keeps it true until onDestroy.
         */
        private void setTvContact(){

        tvContact.setBackgroundResource(R.drawable.blue_btn_bg);
        tvContact.setTextColor(Color.parseColor("#FFFFFF"));

        tvGroup.setBackgroundResource(R.drawable.white_btn_bg);
        tvGroup.setTextColor(Color.parseColor("#AFBEC3"));

        contactListFragment();

    }

    private void setTvGroup(View view){

        tvContact.setBackgroundResource(R.drawable.white_btn_bg);
        tvContact.setTextColor(Color.parseColor("#AFBEC3"));

        tvGroup.setBackgroundResource(R.drawable.blue_btn_bg);
        tvGroup.setTextColor(Color.parseColor("#FFFFFF"));
        // The flag is set before groupListFragment runs, so it is already true when the new
        // fragment is created.
        MyApplication.getInstance().setCreatingGroupMsg(true);
        groupListFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Each call replaces whatever is in fmLayout and adds an entry to the back stack under the tag
     * "HomeFragment", so repeated taps stack up entries. onBackPressed never pops them because it
     * finishes the activity outright.
     */
    public void contactListFragment() {
          getSupportFragmentManager().findFragmentByTag("HomeFragment");
          FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
          fragmentTransaction.replace(R.id.fmLayout, ContactListFragment.newInstance(), "HomeFragment").addToBackStack(null);
          fragmentTransaction.commit();
      }

    /**
     * Same replace-and-stack pattern as contactListFragment, tagged "GroupListFragment".
     */
    public void groupListFragment() {
        getSupportFragmentManager().findFragmentByTag("GroupListFragment");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fmLayout, GroupListFragment.newInstance(), "GroupListFragment").addToBackStack(null);
        fragmentTransaction.commit();
    }



    @Override
    public void onBackPressed() {
        // Finishing directly means one back press leaves the picker, however many fragment swaps
        // are on the back stack.
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the picker ends any group message in the making; a picked group clears it too.
        MyApplication.getInstance().setCreatingGroupMsg(false);
    }

}
