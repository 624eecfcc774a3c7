/*
 * Lets the user drag the messages in MyApplication's message list into a new order and then
 * rewrites them under messages/<userId> in Firebase. The adapter is built on the list from
 * MyApplication.getUserMsgsList(), and confirming Done copies that same list back out. Applying
 * asks for confirmation, copies the list, removes the user's whole messages node, waits one
 * second, pushes each message under a fresh key in list order, waits another second and finishes.
 * Discard and the back key both ask before closing without writing anything.
 */
package com.melvatia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.adapter.ReOrderMsgListAdapter;
import com.melvatia.helper.OnStartDragListener;
import com.melvatia.helper.SimpleItemTouchHelperCallback;
import com.melvatia.model.MessageModel;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReOrderActivity extends AppCompatActivity
    implements View.OnClickListener ,OnStartDragListener{
  // ui items
  private RecyclerView rv_Messages;
  private TextView tv_discard, tv_done;
  private ItemTouchHelper mItemTouchHelper;

  //adapter
  private ReOrderMsgListAdapter reOrderMsgListAdapter;
  /**
   * Copy taken when the user confirms; updateDatabase() writes from it after the node has been
   * removed.
   */
  private List<MessageModel> messageModels = new ArrayList<>();
  /**
   * Resolved once in onCreate from the stored USER_ID and used for every write in
   * updateDatabase().
   */
  private DatabaseReference addMessageDatabase;
  private String userId = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_re_order);

    SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
    userId = prefs.getString("USER_ID", null);

    MyApplication.getInstance().setAddingNewMsg(false);
    addMessageDatabase = FirebaseDatabase.getInstance()
        .getReference("messages")
        .child(userId);

    //init
    tv_discard = (TextView) findViewById(R.id.tv_discard);
    tv_done = (TextView) findViewById(R.id.tv_done);
    rv_Messages = (RecyclerView) findViewById(R.id.rv_Messages);
    rv_Messages.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
        LinearLayoutManager.VERTICAL, false));
    reOrderMsgListAdapter =
        new ReOrderMsgListAdapter(this, MyApplication.getInstance().getUserMsgsList(),this);
    rv_Messages.setAdapter(reOrderMsgListAdapter);
    rv_Messages.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Utils.hideKeyboard(ReOrderActivity.this);
      }
    });

    // The callback wraps the adapter so the ItemTouchHelper routes drag events to it; the adapter
    // also gets this activity as the OnStartDragListener, so it can start a drag through
    // onStartDrag.
    ItemTouchHelper.Callback callback =
        new SimpleItemTouchHelperCallback(reOrderMsgListAdapter);
    mItemTouchHelper = new ItemTouchHelper(callback);
    mItemTouchHelper.attachToRecyclerView(rv_Messages);

    //click
    tv_discard.setOnClickListener(this);
    tv_done.setOnClickListener(this);
  }

  //click for button
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_discard:
        discardChanges();
        break;
      case R.id.tv_done:
        applyChanges();
        break;
    }
  }

  //method to get to call when user click on discard button
  public void discardChanges() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.discard_changes));
    builder.setCancelable(true);
    builder.setPositiveButton(getString(R.string.ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            ReOrderActivity.this.finish();
          }
        });

    builder.setNegativeButton(getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  //method to get to call when user click on apply button
  public void applyChanges() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.apply_changes));
    builder.setCancelable(true);
    builder.setPositiveButton(getString(R.string.ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Utils.showTransparentDialog(ReOrderActivity.this);
            // The list is copied before the node is removed, so the writes use the order shown on
            // screen at the moment of confirming.
            messageModels.clear();
            messageModels.addAll(MyApplication.getInstance().getUserMsgsList());
            System.out.println("List Size is: " + messageModels.size());
            clearDatabaseFirst();
          }
        });

    builder.setNegativeButton(getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  //Remove the user's messages from firebase, then write them again in the new order
  private void clearDatabaseFirst() {
    SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
    String savedUserId = prefs.getString("USER_ID", null);
    // removeValue() runs asynchronously; the writes start after a fixed 1000 ms delay rather than
    // on completion of the removal.
    FirebaseDatabase.getInstance().getReference("messages").child(savedUserId).removeValue();

    new android.os.Handler().postDelayed(new Runnable() {
          @Override public void run() {
            Utils.hideTransparentProgressDialog();
            updateDatabase();
          }
        },
        1000);
  }

  //Update the firebase
  private void updateDatabase() {
    // Each message gets a new push key. Push keys are ordered by creation time, so pushing in list
    // order makes the key order follow the new order, e.g. [A, B, C] gets keys k1 < k2 < k3.
    for (int i = 0; i < messageModels.size(); i++) {
      String id = addMessageDatabase.push().getKey();
      String message = messageModels.get(i).getMessage();
      String messageType = messageModels.get(i).getMessageType();
      String date = messageModels.get(i).getDate();
      String forGroup = messageModels.get(i).getForGroup();
      String associatedGroupId = messageModels.get(i).getAssociatedGroupId();
      boolean isOn = messageModels.get(i).isOn();
      List<UserMessageContacts> messageContactsList =
          messageModels.get(i).getUserMessageContacts();
      UserMessageM userMessageM =
          new UserMessageM(userId, id, message, messageType, isOn, messageContactsList, date,forGroup,associatedGroupId);
      addMessageDatabase.child(id).setValue(userMessageM);
    }
    // The writes are not awaited; the screen closes after a fixed 1000 ms.
    new android.os.Handler().postDelayed(new Runnable() {
          @Override public void run() {
            Utils.hideTransparentProgressDialog();
            finish();
          }
        },
        1000);
  }

  @Override public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    mItemTouchHelper.startDrag(viewHolder);
  }

  //override onbackpress method
  @Override public void onBackPressed() {
    // Back goes through the discard dialog, so leaving without applying always asks for
    // confirmation first.
    discardChanges();
  }
}
