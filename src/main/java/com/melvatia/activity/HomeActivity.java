/*
 * Runs the signed-in home screen. It has a navigation drawer that swaps fragments in one
 * container, a settings panel whose switches and delay value are saved to the MY_TEXT_BACK_DATA
 * preferences, and one-time in-app purchases for two products. The preferences are the shared
 * state: billing callbacks and a Firebase listener on this user's messages node write flags there,
 * and init reads them back to set up the views. onCreate must load prefs and userId before it
 * builds messageDatabase and calls init, and it binds the billing service, whose connection
 * triggers checkOwnedItems. onStart attaches the database listener, and onStop and onDestroy
 * detach it.
 */
package com.melvatia.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.accountkit.AccountKit;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.fragment.AccountFragment;
import com.melvatia.fragment.FaqFragment;
import com.melvatia.fragment.HistoryFragment;
import com.melvatia.fragment.HomeFragment;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;
import com.melvatia.support.util.IabHelper;
import com.melvatia.support.util.IabResult;
import com.melvatia.support.util.Inventory;
import com.melvatia.support.util.Purchase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so that one onClick switch can serve every drawer row registered
 * in init.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Public so that hosted fragments can reach the drawer; performNavMenuAction and onBackPressed
     * test and toggle its START-side drawer.
     */
    public DrawerLayout mDrawerLayout;
    private static final String TAG = "HomeActivity";
    /**
     * Drawer rows; each one registered in init routes through onClick by its view id.
     */
    private RelativeLayout rlSetting, rlAccount, rlHistory, rlFaq, rlMessageList, rlRemoveAdd, rlEnableWhatsApp, rlLogout, rl_whatsapp_switch;
    private FirebaseAuth mAuth;
    private SharedPreferences prefs;
    private DatabaseReference messageDatabase;
    /**
     * Used as the extra key looked up in init; both branches of that check do the same thing.
     */
    private String transfer = "";
    /**
     * True while the liActivate panel is hidden, so the next tap on rlSetting shows it;
     * setLiActivate flips it.
     */
    private boolean visibility = true;
    private LinearLayout liActivate;
    private ImageView ivDropDown;
    private Switch call_switch, msg_switch, fb_switch, skype_switch, whatsapp_switch;
    /**
     * resultTimeDuration starts as a copy of timeDuration and is replaced only by a non-null
     * result from MinutesActivity.
     */
    private String resultTimeDuration = "", timeDuration = "";
    private TextView tv_minutes;
    private RelativeLayout rel_minutes,rel_minutes_container;
    /**
     * Rebuilt from scratch on every database change, so it always mirrors the latest snapshot
     * rather than piling up entries.
     */
    private List<UserMessageM> userMessageMS=new ArrayList<>();
    /**
     * Created anew in each onStart and kept here so that onStop and onDestroy can remove that same
     * instance.
     */
    private ValueEventListener eventListener;
    /**
     * Read from the USER_ID preference in onCreate and used as the child key under "messages".
     */
    private String userId="";

    /*google inapp billing*/
    public IabHelper mHelper;
    /**
     * Filled from a string resource each time setupIABHelper builds a new helper.
     */
    private String base64EncodedPublicKey="";
    /**
     * Not final: setupIABHelper pre-increments it before a purchase launch, and onActivityResult
     * compares against the current value, so the two stay in step (for example, the first reset
     * launch uses 10002 and the field then holds 10002).
     */
    private int PURCHASE_FLOW_REQUEST_CODE = 10001;
    /**
     * A purchase of this product sets IS_SUBSCRIBED, and only this product goes through the
     * inventory query and consume path.
     */
    private static final String ITEM_SKU_1 = "textback_product_1";
    /**
     * A purchase of this product sets IS_WHATSAPP_SUBSCRIBED through checkOwnedItems, which
     * controls whether the WhatsApp switch row is shown.
     */
    private static final String ITEM_SKU_2 = "textback_product_3";



    /**
     * FOR_AD and FOR_WHATSAPP are only selectors passed to initializeBillingFlow and
     * setupIABHelper to pick ITEM_SKU_1 or ITEM_SKU_2.
     */
    private final int FOR_AD = 21;
    private final int FOR_WHATSAPP = 51;
    /**
     * Connection to the platform billing service bound in onCreate; the owned-item check can run
     * only once the binder arrives here.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
           // isBound stays as it was here, so onDestroy still unbinds after a disconnect that
           // followed a connection.
           mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d("TEST", "mService ready to go!");
            // Set only after a real connection, so onDestroy calls unbindService only when the
            // bind actually succeeded.
            isBound=true;
            checkOwnedItems();
        }
    };

    private boolean isBound;
    private IInAppBillingService mService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Builds a helper with isReset false, so setup finishes without launching any purchase;
        // the helper is then ready when the user taps a billing row.
        setupIABHelper(false, 0);
        prefs = HomeActivity.this.getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);

        // Must be read before the next line, which uses it as the child key of the messages
        // reference.
        userId = prefs.getString("USER_ID",null);

        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        // Runs before the fragment is added, so the permission check starts as soon as the layout
        // is set.
        Utils.checkPermission(HomeActivity.this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // init calls homeFragment again, so onCreate commits two replace transactions of
        // HomeFragment.
        homeFragment();
        init();

        // The secure setting lists enabled notification listeners; a plain substring test for the
        // package name decides whether to show the access prompt.
        String notifListenerSettings  = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        if(notifListenerSettings == null || !notifListenerSettings.contains(getPackageName())){
            showNotifListenerDialog();
        }
        // Clears the application-wide history flag each time this activity is created.
        MyApplication.getInstance().setHistoryUpdated(false);




        // The intent targets the Play Store package explicitly and is bound through the
        // application context, which is why onDestroy unbinds through the application context as
        // well.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the bound service (API version 3, type "inapp", no continuation token) for owned items
     * and turns them into subscription flags. The item, data and signature lists are parallel and
     * are read by the same index i. A non-zero RESPONSE_CODE changes nothing. An empty data list
     * clears both flags. A non-empty list only sets flags to true for the products it contains and
     * never resets the others.
     */
    private void checkOwnedItems() {

        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                // A missing data list leaves both flags as they were, unlike an empty list.
                if(purchaseDataList!=null){

                    System.out.println("purchaseDataSize: "+purchaseDataList.size());
                    if(purchaseDataList.size()>0) {
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = null;
                            if (signatureList != null) {
                                // Taken by the same index as the purchase data, relying on the
                                // service returning lists of equal length in the same order.
                                signature = signatureList.get(i);
                            }

                            String sku = null;
                            if (ownedSkus != null) {
                                sku = ownedSkus.get(i);
                                // Each product maps to its own flag, so owning both sets both
                                // flags in one pass.
                                if(sku.equals(ITEM_SKU_1)){
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("IS_SUBSCRIBED", true);
                                    editor.apply();
                                }

                                if(sku.equals(ITEM_SKU_2)){
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("IS_WHATSAPP_SUBSCRIBED", true);
                                    editor.apply();
                                }

                            }

                            System.out.println("purchaseData: "+purchaseData);
                            System.out.println("signature: "+signature);
                            System.out.println("sku: "+sku);

                        }
                    }
                    else {
                        // Reached only when the service reports success with zero purchases; both
                        // products count as not owned.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("IS_SUBSCRIBED", false);
                        editor.putBoolean("IS_WHATSAPP_SUBSCRIBED", false);
                        editor.apply();
                    }


                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }

    /**
     * Starts a purchase for FOR_AD or FOR_WHATSAPP when a helper exists, using the current request
     * code. With no helper (after onActivityResult or onDestroy disposed it), it builds a new one
     * and lets setupIABHelper launch the same purchase once setup succeeds. Any other id on the
     * non-null path does nothing.
     */
    public void initializeBillingFlow(int id){
        if (mHelper != null) {
            switch (id){
                case FOR_AD: case FOR_WHATSAPP:{
                    try {
                        mHelper.launchPurchaseFlow(this,id == FOR_AD ? ITEM_SKU_1 : ITEM_SKU_2, PURCHASE_FLOW_REQUEST_CODE
                                , mPurchaseFinishListenerAd, "onetimepurchase");
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    // Returns right after the launch attempt whether it threw or not, so nothing
                    // after the switch runs for these ids.
                    return;
                }
            }


        } else {
            setupIABHelper(true,id);
        }
    }

    /**
     * Shared by purchases of both products; only an ITEM_SKU_1 result goes on to the inventory
     * query, and failures are ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishListenerAd = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
            } else {
                //Checking for purchase result.
                if (info.getSku().equals(ITEM_SKU_1)) {
                    consumeAdPurchase();
                }
            }
        }
    };

    /**
     * Starts an asynchronous inventory query whose callback decides IS_SUBSCRIBED and then
     * consumes the ITEM_SKU_1 purchase.
     */
    public void consumeAdPurchase() {
        try {
            mHelper.queryInventoryAsync(mInventoryFinishListenerAd);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets IS_SUBSCRIBED from whether the inventory holds ITEM_SKU_1, then hands that purchase to
     * consumeAsync, whose listener writes the flag a second time from the consume outcome.
     */
    IabHelper.QueryInventoryFinishedListener mInventoryFinishListenerAd = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
            } else {
                try {
                    if (inventory.hasPurchase(ITEM_SKU_1)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("IS_SUBSCRIBED", true);
                        editor.apply();

                    }

                    else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("IS_SUBSCRIBED", false);
                        editor.apply();

                    }
                    // Runs on both branches, so the consume is requested even when hasPurchase was
                    // false.
                    mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU_1), mConsumeFinishedListenerAd);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * A successful consume of the ITEM_SKU_1 purchase leaves the user marked subscribed; a failed
     * consume clears the flag, overriding the value the inventory step wrote.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerAd = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SUBSCRIBED", true);
                editor.apply();

            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SUBSCRIBED", false);
                editor.apply();


            }
        }
    };




    @Override
    protected void onStart() {
        super.onStart();
         // A new listener is attached on every start, and onStop removes it, so only one is active
         // while the activity is visible.
         eventListener=new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //clearing the previous message list
                userMessageMS.clear();

                //iterating through all the nodes
                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    //getting message
                    UserMessageM message = messageSnapshot.getValue(UserMessageM.class);
                    //adding message to the list
                    userMessageMS.add(message);
                }

                // Only turns the GENERAL and FACEBOOK creation flags on; deleting messages from
                // the node never turns them back off here.
                for(int i=0;i<userMessageMS.size();i++){
                   String type= userMessageMS.get(i).getMessageType();
                    // The try around the type test also catches a null message type or a null
                    // entry, so one bad message does not stop the loop.
                    try {
                        if (type.equals("GENERAL")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("IS_GENERAL_MESSAGE_CREATED", true);
                            editor.apply();

                        } else if (type.equals("FACEBOOK")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", true);
                            editor.apply();

                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        messageDatabase.addValueEventListener(eventListener);

    }

    /**
     * Reads saved state from prefs, wires every drawer row and settings switch, and restores the
     * switch positions. Views are looked up here, so this must run after setContentView, and it
     * needs prefs already loaded by onCreate.
     */
    private void init() {
        String number = prefs.getString("USER_MOBILE",null);

        // Falls back to "15" when no delay has been saved yet; the same string is shown in
        // tv_minutes.
        timeDuration = prefs.getString("TIME_DURATION","15");

        resultTimeDuration =timeDuration ;

        mAuth = FirebaseAuth.getInstance();

        try {
            // Gets this package's signing certificates and logs a Base64 SHA digest of each one
            // under the "KeyHash:" tag.
            PackageInfo info = getPackageManager().getPackageInfo("com.melvatia", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }


        // Both branches do the same thing, so the extra's value has no effect on which fragment is
        // shown.
        if (getIntent().getStringExtra(transfer) != null) {
            homeFragment();
        } else {
            homeFragment();
        }

        tv_minutes = (TextView) findViewById(R.id.tv_minutes);
        tv_minutes.setText(timeDuration);

        rel_minutes = (RelativeLayout) findViewById(R.id.rel_minutes);
        rel_minutes_container = (RelativeLayout) findViewById(R.id.rel_minutes_container);
        rlSetting = (RelativeLayout) findViewById(R.id.rlSetting);
        liActivate = (LinearLayout) findViewById(R.id.liActivate);
        rlHistory = (RelativeLayout) findViewById(R.id.rlHistory);
        rlAccount = (RelativeLayout) findViewById(R.id.rlAccount);
        rlMessageList = (RelativeLayout) findViewById(R.id.rlMessageList);
        rlFaq = (RelativeLayout) findViewById(R.id.rlFaq);
        rlRemoveAdd = (RelativeLayout) findViewById(R.id.rlRemoveAdd);
        rlEnableWhatsApp = (RelativeLayout) findViewById(R.id.rlEnableWhatsApp);
        rl_whatsapp_switch= (RelativeLayout) findViewById(R.id.rl_whatsapp_switch);
        rlLogout = (RelativeLayout) findViewById(R.id.rlLogout);
        ivDropDown = (ImageView) findViewById(R.id.ivDropDown);
        call_switch = (Switch) findViewById(R.id.call_switch);
        msg_switch = (Switch) findViewById(R.id.msg_switch);
        fb_switch = (Switch) findViewById(R.id.fb_switch);
        skype_switch = (Switch) findViewById(R.id.skype_switch);
        whatsapp_switch = (Switch) findViewById(R.id.whatsapp_switch);

        // Checked once at init, so a purchase made later in this session shows the row only after
        // the activity is created again.
        if(prefs.getBoolean("IS_WHATSAPP_SUBSCRIBED",false)){
            rl_whatsapp_switch.setVisibility(View.VISIBLE);
        }
        else {
            rl_whatsapp_switch.setVisibility(View.GONE);
        }

        rlSetting.setOnClickListener(this);
        rlHistory.setOnClickListener(this);
        rlAccount.setOnClickListener(this);
        rlMessageList.setOnClickListener(this);
        rlFaq.setOnClickListener(this);
        rlRemoveAdd.setOnClickListener(this);
        rlEnableWhatsApp.setOnClickListener(this);
        rlLogout.setOnClickListener(this);

        /*restore switch states*/
        boolean call = prefs.getBoolean("IS_SETTINGS_CALL_ON", false);
        boolean text = prefs.getBoolean("IS_SETTINGS_TEXT_ON", false);
        boolean fb = prefs.getBoolean("IS_SETTINGS_FB_ON", false);
        boolean skype = prefs.getBoolean("IS_SETTINGS_SKYPE_ON", false);
        boolean whatsapp = prefs.getBoolean("IS_SETTINGS_WHATSAPP_ON", false);
        // The positions are restored before the change listeners below are attached, so restoring
        // them does not write the same values straight back to prefs.
        if (call) {
            call_switch.setChecked(true);
        } else {
            call_switch.setChecked(false);
        }
        if (text) {
            msg_switch.setChecked(true);
        } else {
            msg_switch.setChecked(false);
        }
        if (fb) {
            fb_switch.setChecked(true);
        } else {
            fb_switch.setChecked(false);
        }
        if (skype) {
            skype_switch.setChecked(true);
        } else {
            skype_switch.setChecked(false);
        }
        if (whatsapp) {
            whatsapp_switch.setChecked(true);
        } else {
            whatsapp_switch.setChecked(false);
        }


        /*on check change*/
        call_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SETTINGS_CALL_ON", isChecked);
                editor.apply();
            }
        });
        msg_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SETTINGS_TEXT_ON", isChecked);
                editor.apply();
            }
        });
        fb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SETTINGS_FB_ON", isChecked);
                editor.apply();
            }
        });
        skype_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SETTINGS_SKYPE_ON", isChecked);
                editor.apply();
            }
        });
        whatsapp_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IS_SETTINGS_WHATSAPP_ON", isChecked);
                editor.apply();
            }
        });


        // Both the row and its container open MinutesActivity with request code 1, which
        // onActivityResult treats as the delay result.
        rel_minutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(HomeActivity.this);
                Intent intent = new Intent(HomeActivity.this, MinutesActivity.class);
                startActivityForResult(intent, 1);
            }
        });


        rel_minutes_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(HomeActivity.this);
                Intent intent = new Intent(HomeActivity.this, MinutesActivity.class);
                startActivityForResult(intent, 1);
            }
        });



    }

    /**
     * Handles two request codes. A purchase result disposes the helper and nulls it, so the next
     * billing tap goes through setupIABHelper and builds a fresh helper. Code 1 saves the chosen
     * delay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode== PURCHASE_FLOW_REQUEST_CODE){
            if(mHelper!=null){
                try {
                    mHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
                mHelper=null;
            }
        }
        if (requestCode == 1) {
            try {
                // If data or its extras are missing, the exception is caught below and nothing is
                // saved or shown.
                String result = (String) data.getExtras().get("result");
                if(result!=null){
                  resultTimeDuration =result;
                    tv_minutes.setText(resultTimeDuration);
                }
                // Runs even when "result" was null, in which case it re-saves the current
                // resultTimeDuration and still shows the toast.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("TIME_DURATION", resultTimeDuration);
                editor.apply();
                Toast.makeText(this, getString(R.string.repeat_delay_modified),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK. OK checks the setting again
     * before opening the notification listener settings screen, so access granted in the meantime
     * skips that screen.
     */
    public void showNotifListenerDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.access_message));
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String notifListenerSettings = Settings.Secure.getString(HomeActivity.this.getContentResolver(), "enabled_notification_listeners");
                        if (notifListenerSettings == null || !notifListenerSettings.contains(getPackageName())) {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            startActivity(intent);
                        }
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Every nav item except rlSetting also toggles the drawer. Logout toggles it before
        // signOut starts the splash task.
        switch (v.getId()) {

            case R.id.rlSetting:
                setLiActivate();
                break;
            case R.id.rlHistory:
                historyFragment();
                performNavMenuAction();
                break;
            case R.id.rlAccount:
                accountFragment();
                performNavMenuAction();
                break;
            case R.id.rlMessageList:
                homeFragment();
                performNavMenuAction();
                break;
            case R.id.rlFaq:
                faqFragment();
                performNavMenuAction();
                break;
            case R.id.rlRemoveAdd:
                initializeBillingFlow(FOR_AD);
                performNavMenuAction();
                break;
            case R.id.rlEnableWhatsApp:
                initializeBillingFlow(FOR_WHATSAPP);
                performNavMenuAction();
                break;
            case R.id.rlLogout:
                performNavMenuAction();
                signOut();
                break;
        }
    }

    /**
     * Toggles the settings panel and swaps the arrow drawable to match; the visibility flag holds
     * the state to apply on the next tap.
     */
    private void setLiActivate() {
        if (visibility) {
            liActivate.setVisibility(View.VISIBLE);
            ivDropDown.setBackgroundResource(R.drawable.up_arrow);
            visibility = false;
        } else {
            ivDropDown.setBackgroundResource(R.drawable.ic_down_arrow);
            liActivate.setVisibility(View.GONE);
            visibility = true;

        }

    }
    /**
     * Each of the four fragment methods replaces the container with a new instance under its tag
     * and adds the change to the back stack, so repeated taps stack up entries.
     */
    public void homeFragment() {
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, HomeFragment.newInstance(), "HomeFragment").addToBackStack(null);
        ft.commit();
    }

    public void historyFragment() {
        Fragment historyFragment = getSupportFragmentManager().findFragmentByTag("HistoryFragment");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, HistoryFragment.newInstance(), "HistoryFragment").addToBackStack(null);
        ft.commit();
    }

    public void accountFragment() {
        Fragment accountFragment = getSupportFragmentManager().findFragmentByTag("AccountFragment");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, AccountFragment.newInstance(), "AccountFragment").addToBackStack(null);
        ft.commit();
    }

    public void faqFragment() {
        Fragment faqFragment = getSupportFragmentManager().findFragmentByTag("FaqFragment");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, FaqFragment.newInstance(), "FaqFragment").addToBackStack(null);
        ft.commit();
    }

    /**
     * Toggles rather than only closes: with the drawer open it closes, and with it closed it
     * opens. It also hides the keyboard first.
     */
    public void performNavMenuAction() {
        Utils.hideKeyboard(this);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Back closes an open drawer first. Otherwise a visible HomeFragment handles back itself, and
     * any other fragment is replaced by a new HomeFragment. If the HomeFragment lookup fails (for
     * example, no fragment has that tag), the exception path finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // close the navigation drawer on hardware back press when open
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            try {
                HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
                if (!homeFragment.isVisible()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, HomeFragment.newInstance(), "HomeFragment").addToBackStack(null);
                    ft.commit();
                }
                else {
                    homeFragment.callOnBackPress();
                }

            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }

        }

    }

    /**
     * Signs out of both Firebase and AccountKit and clears IS_VERIFICATION_COMPLETE. CLEAR_TASK
     * with NEW_TASK then starts SplashActivity in a new task and removes the existing activities,
     * this one included.
     */
    private void signOut() {
        mAuth.signOut();
        AccountKit.logOut();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_VERIFICATION_COMPLETE", false);
        editor.apply();
        Intent intent = new Intent(HomeActivity.this.getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }




    /*in app billing*/
    private void setupIABHelper(final boolean isReset, final int id){
        // The key comes from a string resource and is given to the helper for its own use.
        base64EncodedPublicKey = getString(R.string.in_app_billing_api_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup is asynchronous. Only when it succeeds and isReset is set does the callback launch
        // the purchase that initializeBillingFlow could not start. A failed setup just logs, and
        // mHelper is left non-null.
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (result.isSuccess()) {
                                               Log.e(TAG, "IabHelper Setup Successful");

                                               if(isReset){
                                                   switch (id){
                                                       case FOR_AD: case FOR_WHATSAPP:{
                                                           try {
                                                               // The request code is incremented before use, so
                                                               // onActivityResult still matches it because it reads
                                                               // the same field afterwards.
                                                               mHelper.launchPurchaseFlow(HomeActivity.this, id == FOR_AD ? ITEM_SKU_1 : ITEM_SKU_2,
                                                                       ++PURCHASE_FLOW_REQUEST_CODE, mPurchaseFinishListenerAd , "onetimepurchase");
                                                           } catch (IabHelper.IabAsyncInProgressException e) {
                                                               e.printStackTrace();
                                                           }
                                                           return;
                                                       }
                                                   }

                                               }

                                           } else {
                                               Log.e(TAG, "IabHelper Setup Failed");
                                           }

                                       }
                                   });
    }


    /**
     * Releases the helper, the service binding and the database listener. Unbinding is guarded by
     * isBound because unbindService on a connection that never bound would throw.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null){
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;

        if (mServiceConn != null && isBound) {
            getApplicationContext().unbindService(mServiceConn);
            isBound=false;
        }
        // The listener is also removed in onStop, so this second removal applies to a listener
        // that is already detached.
        messageDatabase.removeEventListener(eventListener);
    }


    /**
     * Detaching here stops database callbacks from writing prefs while the activity is not
     * visible; onStart attaches a new listener.
     */
    @Override
    protected void onStop() {
        super.onStop();
        messageDatabase.removeEventListener(eventListener);
    }
}
