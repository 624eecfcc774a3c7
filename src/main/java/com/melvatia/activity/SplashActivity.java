/*
 * Starts the app. After a full-screen splash it makes sure seven runtime permissions are granted,
 * waits two seconds on a background thread, applies an English or Spanish locale from the device
 * language, and then routes to HomeActivity or to a phone login through Facebook Account Kit. The
 * permission loop runs through askPermissions, checkPermission and onRequestPermissionsResult,
 * with isFirst and isRationale deciding whether to prompt again or send the user to the app's
 * settings screen. Returning from settings (request 123) loops back into askPermissions. After a
 * successful login, goToHome matches the verified number against the Firebase "users" node, reuses
 * or creates a user id, stores it in the "MY_TEXT_BACK_DATA" preferences and opens HomeActivity.
 */
package com.melvatia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.UsersM;
import com.melvatia.R;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SplashActivity extends AppCompatActivity{

    /**
     * Request code that links phoneLogin's startActivityForResult to the login branch in
     * onActivityResult.
     */
    public static int APP_REQUEST_CODE = 99;
    /**
     * Set by checkPermission when a permission is missing and the system will no longer show its
     * prompt. askPermissions then shows the settings dialog instead of requesting again.
     */
    private boolean isRationale = false;
    /**
     * Stays true until the first denied result. While it is true, checkPermission never sets
     * isRationale, so the first pass always goes to the system permission dialog.
     */
    private boolean isFirst = true;
    private FirebaseAuth mAuth;
    private final static String TAG = "SplashActivity";
    private DatabaseReference databaseUsers;
    /**
     * Filled by goToHome with every user under the "users" node, and cleared at the start of each
     * snapshot.
     */
    private List<UsersM> usersMS = new ArrayList<UsersM>();
    /**
     * userId holds the USER_ID read from preferences in onCreate, and is null when none was saved.
     */
    private String userId = "", registeredUserID = "";
    /**
     * Set when goToHome finds the verified number among existing users. It decides whether a new
     * user record is pushed.
     */
    private boolean isOldUser = false;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // All app state lives in this private preferences file. checkWhereTogo and goToHome open
        // the same file by name.
        prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        userId = prefs.getString("USER_ID", null);
        mAuth = FirebaseAuth.getInstance();
        databaseUsers = FirebaseDatabase.getInstance().getReference("users");
        // Locale setup, routing and login all start from askPermissions.
        askPermissions();

    }


    private void askPermissions() {
        // Reset on each pass so that a blocked result from an earlier pass does not stick after
        // the user grants the permission in settings.
        this.isRationale = false;
        List<String> permissionsStringList = new ArrayList();
        List<String> permissionsRequiredList = new ArrayList();
        if(!this.checkPermission(permissionsRequiredList, "android.permission.ACCESS_NETWORK_STATE")) {
            permissionsStringList.add("Access Network State");
        }

        if(!this.checkPermission(permissionsRequiredList, "android.permission.READ_PHONE_STATE")) {
            permissionsStringList.add("Read phone state");
        }

        if(!this.checkPermission(permissionsRequiredList, "android.permission.READ_SMS")) {
            permissionsStringList.add("Read SMS");
        }

        if(!this.checkPermission(permissionsRequiredList, "android.permission.RECEIVE_SMS")) {
            permissionsStringList.add("Receive SMS");
        }

        if(!this.checkPermission(permissionsRequiredList, "android.permission.SEND_SMS")) {
            permissionsStringList.add("Send SMS");
        }

        if(!this.checkPermission(permissionsRequiredList, "android.permission.READ_CONTACTS")) {
            permissionsStringList.add("Read Contact");
        }

        if(!this.checkPermission(permissionsRequiredList, "android.permission.WRITE_CONTACTS")) {
            permissionsStringList.add("Write Contacts");
        }



        // Example: on first launch with SMS denied, isFirst is true, isRationale stays false and
        // the system dialog appears. After a denial isFirst is false, so a permission with no
        // rationale to show sets isRationale and the settings dialog appears instead. Below API 23
        // checkPermission adds nothing, so the list is empty and the delayed hand-off in the last
        // branch runs.
        if(permissionsRequiredList.size() > 0 && !this.isRationale) {
            if(Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, permissionsRequiredList.toArray(new String[permissionsRequiredList.size()]), 11);
            }
        } else if(this.isRationale) {
            (new AlertDialog.Builder(this)).setTitle(SplashActivity.this.getString(R.string.permission_alert)).setMessage(SplashActivity.this.getString(R.string.grant_permissions_manually)).setPositiveButton(SplashActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens this app's system details page. Its result comes back as request 123,
                    // which reruns askPermissions.
                    Intent openSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", SplashActivity.this.getPackageName(), null);
                    openSettings.setData(uri);
                    SplashActivity.this.startActivityForResult(openSettings, 123);
                }
            }).show();
        } else {
            (new Thread() {
                // The wait and the locale setup run off the main thread, and the sleep keeps the
                // splash on screen for two seconds.
                public void run() {
                    try {
                        sleep(2000L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    } finally {
                        try {
                            String language = Locale.getDefault().getLanguage();
                            SplashActivity.this.setLocale(language);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            MyApplication.getInstance().setDeviceLanguage("en");
                            SplashActivity.this.checkWhereTogo();
                        }

                    }

                }
            }).start();
        }

    }

    /**
     * Returns false only when the permission is missing, this is not the first pass, and the
     * system will not show a rationale. Every missing permission is added to permissionsList
     * whatever is returned. Below API 23 nothing is added and the result is true.
     */
    private boolean checkPermission(List permissionsList, String permission) {
        if(Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if(!this.isFirst && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                this.isRationale = true;
                return false;
            }
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        // Only request 11, sent by askPermissions, is handled here.
        if(requestCode == 11) {
            // Every permission starts as granted, so ones already granted and left out of this
            // request still pass the check below; the system's results then overwrite their
            // entries. Example: if only READ_SMS was requested and denied, its entry becomes
            // denied while the other six stay granted, so the else branch runs.
            Map perms = new HashMap();
            perms.put("android.permission.ACCESS_NETWORK_STATE", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            perms.put("android.permission.READ_PHONE_STATE", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            perms.put("android.permission.READ_SMS", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            perms.put("android.permission.RECEIVE_SMS", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            perms.put("android.permission.SEND_SMS", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            perms.put("android.permission.READ_CONTACTS", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            perms.put("android.permission.WRITE_CONTACTS", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
            for(int index = 0; index < permissions.length; ++index) {
                perms.put(permissions[index], Integer.valueOf(grantResults[index]));
            }
            if(((Integer)perms.get("android.permission.ACCESS_NETWORK_STATE")).intValue() == PackageManager.PERMISSION_GRANTED &&
                    ((Integer)perms.get("android.permission.READ_PHONE_STATE")).intValue() == PackageManager.PERMISSION_GRANTED &&
                    ((Integer)perms.get("android.permission.READ_SMS")).intValue() == PackageManager.PERMISSION_GRANTED &&
                    ((Integer)perms.get("android.permission.RECEIVE_SMS")).intValue() == PackageManager.PERMISSION_GRANTED &&
                    ((Integer)perms.get("android.permission.SEND_SMS")).intValue() == PackageManager.PERMISSION_GRANTED &&
                    ((Integer)perms.get("android.permission.READ_CONTACTS")).intValue() == PackageManager.PERMISSION_GRANTED &&
                    ((Integer)perms.get("android.permission.WRITE_CONTACTS")).intValue() == PackageManager.PERMISSION_GRANTED)
            {
                (new Thread() {
                    // Same two-second delay and locale hand-off as the one started in
                    // askPermissions.
                    public void run() {
                        try {
                            sleep(2000L);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        } finally {
                            try {
                                String language = Locale.getDefault().getLanguage();
                                SplashActivity.this.setLocale(language);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                MyApplication.getInstance().setDeviceLanguage("en");
                                SplashActivity.this.checkWhereTogo();
                            }

                        }

                    }
                }).start();
            } else {
                Toast.makeText(this, SplashActivity.this.getString(R.string.some_permissions_denied), Toast.LENGTH_SHORT).show();
                // Clearing isFirst lets checkPermission spot permissions the user has blocked from
                // being asked. The next pass can then switch to the settings dialog instead of
                // looping on the system prompt.
                isFirst = false;
                askPermissions();
            }
        }

    }

    /**
     * Handles the Account Kit login result (APP_REQUEST_CODE) and the return from the app settings
     * screen (123).
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SplashActivity.APP_REQUEST_CODE) {
            // Reads the login result from the extra key Account Kit uses for it.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            // On an error the user stays on the splash and sees a toast. A cancelled login closes
            // the activity.
            if(loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            } else if(loginResult.wasCancelled()) {
                finish();
            } else {
                if(loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                } else {
                    toastMessage = String.format("Success:%s...", new Object[]{loginResult.getAuthorizationCode().substring(0, 10)});
                }

                // The verified number comes from the current Account Kit account, not from the
                // login result. It is saved as USER_MOBILE before the Firebase lookup, and nothing
                // more happens when the account has no phone number.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    public void onSuccess(Account account) {
                        String account_id = account.getId();
                        PhoneNumber phoneNumber = account.getPhoneNumber();
                        if(phoneNumber != null) {
                            String phoneNumberString = phoneNumber.toString();
                            SharedPreferences.Editor editor = SplashActivity.this.getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                            editor.putString("USER_MOBILE", phoneNumberString);
                            editor.apply();
                            final AccessToken token = AccountKit.getCurrentAccessToken();
                            if(token != null) {
                               // goToHome receives the token string along with the number.
                               SplashActivity.this.goToHome(phoneNumberString,token.getToken());
                            } else {
                                Toast.makeText(SplashActivity.this, "AccessToken is null", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    public void onError(AccountKitError error) {
                        Log.e(TAG, error.toString());
                        Toast.makeText(SplashActivity.this, error.getErrorType().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if(requestCode == 123) {
            // Back from the settings screen, every permission is checked again. This either
            // continues or shows the settings dialog once more.
            askPermissions();
        }

    }

    /**
     * Matches returnedPhone against each user's mobile under the Firebase "users" node. On a match
     * the existing id is kept, the preferences are reset to their starting values with
     * verification marked complete, and the record is rewritten. Otherwise a new push key becomes
     * the user's id. In both cases HomeActivity opens and the splash finishes.
     */
    private void goToHome(final String returnedPhone, String accessToken) {

        // One-shot lookup, so that writing the user below does not trigger it again
        databaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing the list keeps users from an earlier snapshot out of it.
                usersMS.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    UsersM user = snapshot.getValue(UsersM.class);
                    usersMS.add(user);
                }

                for (UsersM user : usersMS) {
                    String firebasePhone = user.getUserMobile();

                    // The match is exact string equality. New records store returnedPhone in the
                    // same form, but a number stored in any other format does not match.
                    if (firebasePhone.equals(returnedPhone)) {
                        String userId = user.getUserId();

                        // A returning user gets more than the id back: the settings flags are
                        // turned off, the message-created flags are set to false, and the time
                        // values are reset.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                        editor.putString("USER_ID", userId);
                        editor.putBoolean("IS_VERIFICATION_COMPLETE", true);
                        editor.putBoolean("IS_SETTINGS_CALL_ON", false);
                        editor.putBoolean("IS_SETTINGS_TEXT_ON", false);
                        editor.putBoolean("IS_SETTINGS_FB_ON", false);
                        editor.putBoolean("IS_GENERAL_MESSAGE_CREATED", false);
                        editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
                        editor.putString("TIME_DURATION", "15");
                        editor.putString("INITIAL_TIME", "1970-01-01 01:01:01");
                        editor.apply();

                        // setValue replaces everything stored under this child with what the new
                        // UsersM object holds.
                        FirebaseDatabase.getInstance().getReference("users").child(userId)
                                .setValue(new UsersM(userId, firebasePhone));

                        isOldUser = true;

                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                        // The break stops at the first match, so a number stored more than once
                        // resolves to the first child in the snapshot's order.
                        break;
                    }
                }

                if(!isOldUser) {
                    // push() makes a unique key on the client. That key serves as both the node
                    // key and the stored USER_ID, and only the id and the verification flag are
                    // written to preferences here.
                    String userId = databaseUsers.push().getKey();
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE).edit();
                    editor.putBoolean("IS_VERIFICATION_COMPLETE",true);
                    editor.putString("USER_ID", userId);
                    editor.apply();
                    UsersM user = new UsersM(userId, returnedPhone);

                    databaseUsers.child(userId).setValue(user);

                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a failed read the user stays on the splash with only a toast.
                Log.e(TAG, databaseError.getMessage());
                Toast.makeText(SplashActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps the device language to "es" for Spanish and "en" for anything else, stores it on the
     * application, and applies it to this activity's resource configuration before routing.
     * Example: a device set to "fr" hits the default case and uses "en". It runs on the background
     * thread started by askPermissions or onRequestPermissionsResult.
     */
    public void setLocale(String language) {
        System.out.println("Returned Language is: "+language);
        String locale;
        switch (language) {
            case "en":
                locale = "en";
                break;
            case "es":
                locale = "es";
                break;
            default:
                locale = "en";
                break;
        }
        System.out.println("Language to be used is: "+locale);
        MyApplication.getInstance().setDeviceLanguage(locale);
        Locale myLocale = new Locale(locale);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        // Routing comes last, so an exception thrown above skips it. The caller's catch then
        // applies the English fallback and routes instead.
        checkWhereTogo();
    }


    /**
     * Both paths need the network, and without it the app shows a toast and closes.
     * IS_VERIFICATION_COMPLETE, written by goToHome, decides between phone login and home.
     */
    private void checkWhereTogo(){
        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        boolean isVerificationComplete = sharedPreferences.getBoolean("IS_VERIFICATION_COMPLETE", false);

        if(Utils.isNetworkAvailable(this)) {
            if (!isVerificationComplete) {
                phoneLogin();
            } else {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        } else {
            // This method is reached from the splash's background thread, so the toast and finish
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SplashActivity.this, getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    /**
     * Starts Account Kit phone login and asks for an access token. The result arrives in
     * onActivityResult under APP_REQUEST_CODE.
     */
    public void phoneLogin(){
        Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,AccountKitActivity.ResponseType.TOKEN);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent,APP_REQUEST_CODE);
    }
}
