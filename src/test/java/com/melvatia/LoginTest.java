/*
 * Robolectric tests of signing in with an SMS code. LoginActivity takes a local number and
 * prefixes the SIM country's code; it sends a code and opens OtpActivity. OtpActivity checks the
 * entered code, then stores a users/ record for a new number or takes the existing one, and opens
 * Home. Every test starts from a US SIM with no contacts. The code sent for a number is read with
 * AppTest.smsCode, and the outcome is checked in users/ and in shared prefs, including whether
 * stored settings were reset.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UsersM;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.LoginActivity;
import com.melvatia.activity.OtpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Sign in with an SMS code, LoginActivity then OtpActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String NUMBER = "+15551234567";

    @Before
    public void usPhone() {
        AppTest.phone();
        AppTest.contacts();
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
    }

    /** users/ as stored: id → mobile. */
    static Map<String, String> users() {
        Map<String, String> users = new HashMap<>();
        // Keyed by user id, so two records with the same id would count once in size().
        for (UsersM user : AppTest.read("users", UsersM.class)) {
            users.put(user.getUserId(), user.getUserMobile());
        }
        return users;
    }

    /** How many times the activity started the screen. */
    static int startCount(Activity activity, Class<?> screen) {
        int count = 0;
        Intent next;
        // Drains every intent the activity started; a second call finds none of the intents
        // already taken.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component, such as ones with only an action, are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                count++;
            }
        }
        return count;
    }

    /** LoginActivity as the user fills it in: the number, then the arrow; returns the OtpActivity it opens. */
    private static OtpActivity askForCode(String localNumber) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class)).setup().get();
        EditText number = login.findViewById(R.id.etNumber);
        number.setText(localNumber);
        login.findViewById(R.id.ivNext).performClick();
        idle();
        Intent otp = AppTest.started(login, OtpActivity.class);
        assertNotNull("a code was sent and the code screen opened", otp);
        assertTrue(login.isFinishing());
        // The stored mobile is the SIM's "+1" joined to the local number, matching NUMBER.
        assertEquals(NUMBER, prefs().getString("USER_MOBILE", null));
        return Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
    }

    private static void enter(OtpActivity otp, String code) {
        ((EditText) otp.findViewById(R.id.pinView)).setText(code);
        otp.findViewById(R.id.tvDone).performClick();
        idle();
    }

    @Test
    public void newUserSignsInWithTheResentCodeOnce() throws Exception {
        FirebaseDatabase.getInstance().getReference("users").child("u0").setValue(new UsersM("u0", "+15550000000"));
        // Settings are stored before sign-in so the test can show a new user keeps them.
        prefs().edit().putBoolean("IS_SETTINGS_CALL_ON", true).putString("TIME_DURATION", "30").commit();

        // No number: an error on the field, no code sent.
        LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = empty.findViewById(R.id.etNumber);
        // The country code shown comes from the US SIM.
        assertEquals("+1", ((TextView) empty.findViewById(R.id.tvCountryCode)).getText().toString());
        empty.findViewById(R.id.ivNext).performClick();
        idle();
        // An empty number gives the error and keeps LoginActivity open, with no code screen
        // started.
        assertEquals(app().getString(R.string.invalid_phone_number), String.valueOf(field.getError()));
        assertFalse(empty.isFinishing());

        OtpActivity otp = askForCode("5551234567");
        // The code sent for NUMBER; it must exist before any code is entered.
        String first = AppTest.smsCode(NUMBER);
        assertNotNull(first);

        // Too short, then wrong: an error and no sign-in.
        enter(otp, "123");
        // Three digits are rejected with this toast.
        assertEquals(app().getString(R.string.please_eneter_valid_otp), ShadowToast.getTextOfLatestToast());
        // The same with the keyboard's Done key: no spinner is left up.
        ((EditText) otp.findViewById(R.id.pinView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog latest = ShadowDialog.getLatestDialog();
        // The Done key on a short code must leave no dialog showing; having no dialog at all also
        // passes.
        assertTrue(latest == null || !latest.isShowing());
        ShadowToast.reset();
        // A six-digit code that cannot equal the sent one: 111111 when the sent code is 000000,
        // otherwise 000000.
        enter(otp, first.equals("000000") ? "111111" : "000000");
        assertEquals(app().getString(R.string.please_eneter_valid_otp), ShadowToast.getTextOfLatestToast());
        // A wrong code clears the field and keeps the screen open.
        assertEquals("", ((EditText) otp.findViewById(R.id.pinView)).getText().toString());
        assertFalse(otp.isFinishing());

        // Resend once the timer ran out: the new code is the one accepted.
        AppTest.idleFor(60000);
        // With 60000 ms passed, the resend timer has run out, and tvResend sends a fresh code for
        // the same number.
        otp.findViewById(R.id.tvResend).performClick();
        idle();
        String resent = AppTest.smsCode(NUMBER);
        enter(otp, resent);

        Map<String, String> users = users();
        // u0, stored before, plus the new record; USER_ID in prefs names the new one.
        assertEquals(2, users.size());
        String id = prefs().getString("USER_ID", null);
        assertEquals(NUMBER, users.get(id));
        assertTrue(prefs().getBoolean("IS_VERIFICATION_COMPLETE", false));
        // Taken for a new user only: the old-user reset did not run and Home opened once.
        assertTrue(prefs().getBoolean("IS_SETTINGS_CALL_ON", false));
        assertEquals("30", prefs().getString("TIME_DURATION", null));
        // Exactly one Home start, counted from all intents the code screen started.
        assertEquals(1, startCount(otp, HomeActivity.class));
        assertTrue(otp.isFinishing());
    }

    @Test
    public void returningUserAfterBackKeepsTheirRecord() throws Exception {
        // u7 already holds NUMBER, so signing in with it must reuse u7.
        FirebaseDatabase.getInstance().getReference("users").child("u7").setValue(new UsersM("u7", NUMBER));
        // Set to true so a reset for a returning user shows up as false.
        prefs().edit().putBoolean("IS_SETTINGS_CALL_ON", true).commit();

        // Back on the code screen returns to LoginActivity.
        OtpActivity wrongNumber = askForCode("5551234567");
        wrongNumber.findViewById(R.id.ivBack).performClick();
        // The back arrow starts LoginActivity again and finishes the code screen.
        assertNotNull(AppTest.started(wrongNumber, LoginActivity.class));
        assertTrue(wrongNumber.isFinishing());

        OtpActivity otp = askForCode("5551234567");
        enter(otp, AppTest.smsCode(NUMBER));

        assertEquals("u7", prefs().getString("USER_ID", null));
        // No second record is made for the same number.
        assertEquals(1, users().size());
        assertEquals(NUMBER, users().get("u7"));
        // The returning user's settings were reset: the default true makes a missing key fail as
        // well.
        assertFalse(prefs().getBoolean("IS_SETTINGS_CALL_ON", true));
        assertEquals(1, startCount(otp, HomeActivity.class));
    }
}
