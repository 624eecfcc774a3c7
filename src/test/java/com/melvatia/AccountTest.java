/*
 * Drives the Account screen of HomeActivity under Robolectric: a signed-in user, set up through
 * AppTest, opens it from the drawer, edits the number or the repeat delay, and saves. Saving the
 * same number stores only the delay picked on MinutesActivity. A new number is sent a verification
 * code, which AppTest.smsCode reads back from the log, and the code is confirmed on
 * AccountOTPActivity. Results are read from the shared preferences, the database, toasts, dialogs
 * and the activities started, and the SIM country set on the telephony shadow decides the dialling
 * prefix.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UsersM;
import com.melvatia.activity.AccountOTPActivity;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.MinutesActivity;
import com.melvatia.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The Account screen, its repeat delay and a change of number. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Both numbers share the +1 prefix, so a SIM country of "us" lets the screen show them as
     * their ten local digits.
     */
    private static final String OLD = "+15551234567";
    private static final String NEW = "+15557654321";

    /** The drawer's Account row tapped. */
    private static void openAccount(HomeActivity home) {
        home.findViewById(R.id.rlAccount).performClick();
        // Runs the work the click posted, so the Account fragment's views can be found right
        // after.
        idle();
    }

    @Test
    public void newNumberIsVerifiedWithTheResentCodeAndReplacesTheOld() throws Exception {
        AppTest.phone();
        AppTest.contacts();
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        AppTest.signedIn("u1", OLD);
        // One user record for u1 under "users", so the check at the end can show the record moved
        // to the new number rather than being copied.
        FirebaseDatabase.getInstance().getReference("users").child("u1").setValue(new UsersM("u1", OLD));

        // Same number: only the repeat delay picked on MinutesActivity is saved.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openAccount(home);
        EditText number = home.findViewById(R.id.et_mobile_number);
        assertEquals("5551234567", number.getText().toString());
        assertEquals("+1", ((TextView) home.findViewById(R.id.tvCountryCode)).getText().toString());
        home.findViewById(R.id.rel_minutes).performClick();
        // Waits for the intent that opened MinutesActivity, then hands back "30" as if the user
        // picked it there.
        Intent minutes = AppTest.started(home, MinutesActivity.class);
        shadowOf(home).receiveResult(minutes, Activity.RESULT_OK, new Intent().putExtra("result", "30"));
        home.findViewById(R.id.tvSave).performClick();
        idle();
        // signedIn stored "15", so "30" proves the picked delay was saved.
        assertEquals("30", prefs().getString("TIME_DURATION", null));
        assertEquals(app().getString(R.string.repeat_delay_modified), ShadowToast.getTextOfLatestToast());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("HomeFragment") instanceof HomeFragment);
        // No code was logged for the old number, so an unchanged number is not sent for
        // verification again.
        assertNull(AppTest.smsCode(OLD));

        // New number: the code goes to it, Resend too, and the resent code moves the account.
        openAccount(home);
        ((EditText) home.findViewById(R.id.et_mobile_number)).setText("5557654321");
        home.findViewById(R.id.tvSave).performClick();
        idle();
        String first = AppTest.smsCode(NEW);
        assertNotNull(first);
        AccountOTPActivity otp = AppTest.openStarted(home, AccountOTPActivity.class);
        AppTest.idleFor(60000);
        otp.findViewById(R.id.tvResend).performClick();
        idle();
        assertNull("nothing sent to the old number", AppTest.smsCode(OLD));
        // smsCode returns the last matching log line, so this is the code from Resend, not first;
        // the test enters this newer code.
        String resent = AppTest.smsCode(NEW);
        ((EditText) otp.findViewById(R.id.pinView)).setText(resent);
        otp.findViewById(R.id.tvDone).performClick();
        idle();

        Map<String, String> users = LoginTest.users();
        // Still exactly one user, keyed u1, now holding the new number.
        assertEquals(1, users.size());
        assertEquals(NEW, users.get("u1"));
        assertEquals(NEW, prefs().getString("USER_MOBILE", null));
        assertEquals("u1", prefs().getString("USER_ID", null));
        assertNotNull(AppTest.started(otp, HomeActivity.class));
        // The OTP screen opens Home and closes itself once the code is accepted.
        assertTrue(otp.isFinishing());
    }

    @Test
    public void accountOpensWithNoStoredNumberAndSaveHidesTheSpinner() {
        AppTest.phone();
        AppTest.contacts();
        AppTest.signedIn("u1", OLD);
        // With no stored number the field opens empty, and Save is pressed with nothing entered.
        prefs().edit().remove("USER_MOBILE").commit();

        HomeActivity home = AppTest.home();
        openAccount(home);
        assertEquals("", ((EditText) home.findViewById(R.id.et_mobile_number)).getText().toString());
        home.findViewById(R.id.tvSave).performClick();
        idle();
        // The latest dialog has been dismissed by the time the posted work has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newNumberIsVerifiedWithTheSimPrefixWhenThePhonePermissionsAreNotGranted() throws Exception {
        AppTest.phone();
        // Takes back two permissions that phone() granted, so the prefix must come from the SIM
        // country and not from reading the phone.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
        AppTest.contacts();
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        AppTest.signedIn("u1", "+447700900123");

        HomeActivity home = AppTest.home();
        openAccount(home);
        ((EditText) home.findViewById(R.id.et_mobile_number)).setText("7700900999");
        home.findViewById(R.id.tvSave).performClick();
        idle();
        // The SIM country "gb" adds +44 to the seven-hundred local digits typed, and the code goes
        // to that full number.
        assertNotNull(AppTest.smsCode("+447700900999"));
        assertNotNull(AppTest.started(home, AccountOTPActivity.class));
    }
}
