/*
 * Follows the app from launch: SplashActivity asks for permissions, opens the phone login
 * (AccountKitActivity) when they are granted or later allowed in Settings, and goes to
 * HomeActivity after login or when a user is already signed in. launchAndAnswer answers every
 * requested permission the same way by calling onRequestPermissionsResult directly. Login results
 * go back to Splash through receiveResult, and idle() runs the queued main-thread work before the
 * saved preferences and the users/<id> record are checked. Two more tests cover a lost network
 * connection and the permissions Home still requests.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.prefs;
import static com.melvatia.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.melvatia.DatabaseModels.UsersM;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.SplashActivity;
import com.melvatia.support.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The launcher start, the permissions, the phone login and where it goes next. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches SplashActivity as the launcher does; the user grants or denies all it asks for. */
    private static ActivityController<SplashActivity> launchAndAnswer(int answer) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Null if Splash requested nothing; the assertion below then stops the test.
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        assertNotNull("Splash asks for its permissions", request);
        // Granted before the callback runs, so any checkSelfPermission call Splash makes in its
        // handler already sees the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // One answer per permission: with three requested and GRANTED (0), answers is {0, 0, 0};
        // with DENIED (-1), {-1, -1, -1}.
        int[] answers = new int[request.requestedPermissions.length];
        Arrays.fill(answers, answer);
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        return splash;
    }

    @Test
    public void startGrantsPermissionsAndOpensThePhoneLogin() throws Exception {
        // The application object comes from the manifest, so this confirms MyApplication is the
        // one in use.
        assertTrue(app() instanceof MyApplication);
        ActivityController<SplashActivity> splash = launchAndAnswer(PackageManager.PERMISSION_GRANTED);
        for (String permission : AppTest.PERMISSIONS) {
            assertEquals(PackageManager.PERMISSION_GRANTED, app().checkSelfPermission(permission));
        }
        assertNotNull(AppTest.started(splash.get(), AccountKitActivity.class));
    }

    @Test
    public void permissionsDeniedAreAllowedInTheSettingsAndThePhoneLoginOpens() throws Exception {
        ActivityController<SplashActivity> splash = launchAndAnswer(PackageManager.PERMISSION_DENIED);
        ShadowActivity shadow = shadowOf(splash.get());
        // Taking this entry out of the queue means the next one read is the intent started by the
        // dialog.
        shadow.getNextStartedActivityForResult(); // the permission request itself

        // Denied for good: the dialog sends the user to the app's settings, where they allow them.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper by the click, so the settings intent has been
        // started before it is read.
        idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        shadowOf(app()).grantPermissions(AppTest.PERMISSIONS);
        // Settings returns RESULT_CANCELED, so Splash has to check the permissions again rather
        // than rely on the result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(AppTest.started(splash.get(), AccountKitActivity.class));
    }

    @Test
    public void phoneLoginCreatesTheUserAndOpensHome() throws Exception {
        // An unpaid store is installed because this flow ends in HomeActivity, which makes billing
        // calls.
        AppTest.playStore(new com.android.vending.billing.PlayStoreBilling());
        ActivityController<SplashActivity> splash = launchAndAnswer(PackageManager.PERMISSION_GRANTED);
        ShadowActivity shadow = shadowOf(splash.get());
        Intent login = AppTest.started(splash.get(), AccountKitActivity.class);

        // Built from the intent Splash started, so the login screen receives the same extras.
        ActivityController<AccountKitActivity> accountKit = Robolectric.buildActivity(AccountKitActivity.class, login).setup();
        ((EditText) accountKit.get().findViewById(android.R.id.edit)).setText("+15551234567");
        // The stub logs the number in, sets RESULT_OK with the login result and finishes.
        accountKit.get().findViewById(android.R.id.button1).performClick();
        assertTrue(accountKit.get().isFinishing());
        ShadowActivity loginShadow = shadowOf(accountKit.get());
        // Passes the login screen's result code and intent back to Splash, as the system would on
        // return.
        shadow.receiveResult(login, loginShadow.getResultCode(), loginShadow.getResultIntent());
        // Lets Splash's queued work run: fetching the account, writing the user and starting Home.
        idle();

        String userId = prefs().getString("USER_ID", null);
        assertNotNull(userId);
        assertTrue(prefs().getBoolean("IS_VERIFICATION_COMPLETE", false));
        assertEquals("+15551234567", prefs().getString("USER_MOBILE", null));
        assertNotNull(AppTest.started(splash.get(), HomeActivity.class));

        // The user is stored under users/<id>.
        UsersM stored = AppTest.value("users/" + userId, UsersM.class);
        assertEquals("+15551234567", stored.getUserMobile());
        assertEquals(userId, stored.getUserId());
    }

    @Test
    public void signedInUserGoesStraightHome() throws Exception {
        // A user already saved in the preferences skips both permission and login steps.
        AppTest.phone();
        AppTest.signedIn("u1", "+15551234567");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(AppTest.started(splash, HomeActivity.class));
    }

    @Test
    public void withoutNetworkItSaysSoAndCloses() throws Exception {
        AppTest.phone();
        // A null active network means no connection.
        shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash closes after showing the toast, possibly later, so the test polls until it is
        // finishing.
        waitFor(() -> splash.isFinishing());
        assertTrue(splash.isFinishing());
        assertEquals(app().getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("IS_VERIFICATION_COMPLETE", false));
    }

    @Test
    public void homeAsksForThePermissionsStillMissing() {
        // Contacts were allowed at the start; camera, microphone and storage not yet.
        shadowOf(app()).grantPermissions(AppTest.PERMISSIONS);
        // An unpaid store is installed because Home makes billing calls as it opens.
        AppTest.playStore(new com.android.vending.billing.PlayStoreBilling());
        AppTest.signedIn("u1", "+15551234567");
        // home() builds Home; the request it makes last should include the permissions it still
        // lacks.
        ShadowActivity.PermissionsRequest request = shadowOf(AppTest.home()).getLastRequestedPermission();
        assertNotNull("Home asks for them", request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
    }
}
