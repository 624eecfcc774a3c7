/*
 * Tests the automatic SMS replies end to end under Robolectric. Each test stores reply records
 * under messages/u1 in the database, delivers a system broadcast for a ringing call or a received
 * SMS, and then runs the CallService that the receiver asked to start. The SMS manager shadow, the
 * log and history/u1 are read back to check what was sent, to whom, and whether each contact's
 * reply window was moved. setUp fixes the phone's clock at about 21:10 local time, sets a US SIM
 * and a single contact, and registers an SMS service, and tearDown restores the time zone.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.android.internal.telephony.ISms;
import com.melvatia.services.CallService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** A call or a text from a contact, broadcast by the system, answered by SMS through CallService. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    /**
     * AD is appended to every reply sent, so expected texts are the stored text plus AD.
     */
    static final String ANN = "+15551234567";
    static final String AD = "\n\n\nSent by Melvatia auto-reply";
    /**
     * clockAt replaces the default time zone for each test, so the zone that was in place first is
     * kept here to be restored after.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // The 09:00 and 20:58 times used in callAt2110AfterAReplyAt0900IsAnswered depend on this
        // time of day.
        AppTest.clockAt(21, 10);
        AppTest.phone();
        AppTest.signedIn("u1", "+15550000000");
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        AppTest.contacts("Ann", ANN);
        smsService();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The phone's SMS service (the app asks it to split the text before sending). */
    private static void smsService() {
        // Registers an "isms" binder whose every call answers at once: asBinder gives a new
        // Binder, boolean methods give false, int methods give 0, and all others give null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder()
                                : method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
    }

    /**
     * Writes messages/u1/<id> as a switched-on reply of the given type, with the one contact as
     * its only recipient; lastReply is passed twice to that contact's record, and an old date such
     * as 1970 leaves no reply window open.
     */
    private static void reply(String id, String type, String text, String lastReply) {
        List<UserMessageContacts> contacts = new ArrayList<>(Collections.singletonList(
                new UserMessageContacts("Ann", ANN, "", lastReply, lastReply)));
        FirebaseDatabase.getInstance().getReference("messages").child("u1").child(id)
                .setValue(new UserMessageM("u1", id, text, type, true, contacts, "", "", ""));
        // Lets the database listeners run so the app sees the record before any broadcast is
        // delivered.
        idle();
    }

    /** The GENERAL reply, switched on, with no recipient list. */
    private static void general(String text) {
        // Uses id m2, so in a test that also calls reply for m2 the last write wins.
        FirebaseDatabase.getInstance().getReference("messages").child("u1").child("m2")
                .setValue(new UserMessageM("u1", "m2", text, "GENERAL", true, null, "", "", ""));
        idle();
    }

    /** Delivers the system broadcast, runs the service the receiver started, and returns the SMS sent. */
    private static ShadowSmsManager.TextSmsParams deliver(Intent broadcast) {
        app().sendBroadcast(broadcast);
        idle();
        return answer();
    }

    /** Runs the service the receiver started, and returns the SMS sent (null if none, or if sent in parts). */
    private static ShadowSmsManager.TextSmsParams answer() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clears the last sent SMS and the log first, so what answer returns and counts comes only
        // from this run of the service.
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        ShadowLog.clear();
        // Takes the next queued start request; Robolectric only records a started service, so the
        // test builds CallService itself and hands it the same intent.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("the receiver starts CallService", started);
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        AppTest.idleFor(10_000); // the reply goes out 5 s after the call; nothing more after it
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        boolean any = sent != null || sms.getLastSentMultipartTextMessageParams() != null;
        // Each SMS sent logs exactly one line under the tag "MEssage", and nothing is logged when
        // no SMS goes out.
        assertEquals("SMS sent", any ? 1 : 0, ShadowLog.getLogsForTag("MEssage").size());
        return sent;
    }

    /**
     * The phone-state broadcast for an incoming call that is ringing from the number.
     */
    private static Intent call(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** The SMS_RECEIVED broadcast as Android sends it: one SMS-DELIVER PDU (GSM 7-bit) from the number. */
    private static Intent text(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The leading '+' is dropped; for ANN this leaves 11 digits, which is the address length
        // byte.
        String digits = from.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two per byte, so an odd count is padded with F.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written low nibble first, so "15" becomes 0x51.
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // PID
        pdu.write(0x00); // DCS: GSM 7-bit
        pdu.write(new byte[]{0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        // The length counts septets, one per character, and the loop below keeps only the low 7
        // bits of each character.
        pdu.write(body.length());
        int bits = 0;
        int acc = 0;
        for (char c : body.toCharArray()) {
            // Each character's 7 bits are placed above the bits still held; for "Wh", 'W' fills
            // bits 0 to 6 and 'h' shifted by 7 makes acc 0x3457 with 14 bits held, so 0x57 is
            // written and 0x34 is kept with 6 bits.
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
                pdu.write(acc & 0xff);
            }
        }
        // Writes the last partial byte, whose high bits stay zero.
        if (bits > 0) {
            pdu.write(acc);
        }
        // "pdus" holds one PDU per part and "format" names the 3GPP encoding used to read them.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void callAndTextFromAContactAreAnsweredOncePerDelay() throws Exception {
        reply("m1", "CALL", "Busy", "1970-01-01 01:01:01");
        reply("m2", "MESSAGE", "Driving", "1970-01-01 01:01:01");

        // Ann's call is answered with the CALL reply, and its only history entry is a CALL to her
        // number.
        ShadowSmsManager.TextSmsParams sent = deliver(call(ANN));
        assertEquals(ANN, sent.getDestinationAddress());
        assertEquals("Busy" + AD, sent.getText());
        List<HistoryM> history = read("history/u1", HistoryM.class);
        assertEquals(1, history.size());
        assertEquals("CALL", history.get(0).getHistoryType());
        assertEquals(ANN, history.get(0).getMessageUserContactNo());
        // The reply window now starts at the reply and lasts TIME_DURATION (15) minutes.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        UserMessageContacts ann = read("messages/u1", UserMessageM.class).get(0).getUserMessageContacts().get(0);
        long start = stamp.parse(ann.getStartTime()).getTime();
        assertTrue(ann.getStartTime(), Math.abs(System.currentTimeMillis() - start) < 60_000);
        // The window's end is exactly TIME_DURATION, the "15" that signedIn stored, after its
        // start.
        assertEquals(15 * 60, (stamp.parse(ann.getEndTime()).getTime() - start) / 1000);

        assertNull("a second call within the delay gets nothing", deliver(call(ANN)));
        // There is no GENERAL reply in this test, so a caller who is not a contact gets nothing.
        assertNull("nor does an unknown caller", deliver(call("+15559876543")));
        assertEquals(1, read("history/u1", HistoryM.class).size());

        // The MESSAGE reply keeps its own window, so Ann's text is answered even though her CALL
        // window is open.
        sent = deliver(text(ANN, "Where are you"));
        assertEquals(ANN, sent.getDestinationAddress());
        assertEquals("Driving" + AD, sent.getText());
        history = read("history/u1", HistoryM.class);
        assertEquals(2, history.size());
        assertEquals("MESSAGE", history.get(1).getHistoryType());
    }

    /** The time of day is compared in 24-hour form, and the delay is counted across the hour. */
    @Test
    public void callAt2110AfterAReplyAt0900IsAnswered() throws Exception {
        // The date is formatted in the zone that clockAt set, so "today" matches the phone's
        // clock.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        reply("m1", "CALL", "Busy", today + " 09:00:00");

        ShadowSmsManager.TextSmsParams sent = deliver(call(ANN));
        assertNotNull("answered: 12 hours have passed", sent);
        String start = read("messages/u1", UserMessageM.class).get(0).getUserMessageContacts().get(0).getStartTime();
        // At about 21:10 local time the new start reads 21:1x, which shows a 24-hour clock.
        assertTrue(start, start.startsWith(today + " 21:1"));

        // About twelve minutes before now, across the 20 to 21 hour boundary, and less than the
        // 15-minute delay.
        reply("m1", "CALL", "Busy", today + " 20:58:00");
        assertNull("12 minutes across the hour are within the 15-minute delay", deliver(call(ANN)));
    }

    /** A long reply of several lines goes out whole, in parts, and stays stored whole. */
    @Test
    public void longReplyOfSeveralLinesIsSentInPartsAndKeptWhole() {
        // The text is 180 characters, and with AD appended it is 210, which is more than one
        // 160-character GSM SMS holds, so it is sent in parts.
        String text = "In a meeting until six.\nI will call you back" + " as soon as I can".repeat(8);
        reply("m1", "CALL", text, "1970-01-01 01:01:01");

        deliver(call(ANN));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(ANN, sent.getDestinationAddress());
        assertEquals(text + AD, String.join("", sent.getParts()));
        // The stored text is left as written, without AD.
        assertEquals(text, read("messages/u1", UserMessageM.class).get(0).getMessage());
    }

    /**
     * Unknown callers get the general reply (here without a recipient list), moving no
     * contact's reply window; each start reads the replies once, so an edit while a call rings leaves no
     * earlier start to answer it.
     */
    @Test
    public void unknownCallersGetTheGeneralReplyOnceAndContactsKeepTheirs() {
        reply("m1", "CALL", "Busy", "1970-01-01 01:01:01");
        general("Away");

        ShadowSmsManager.TextSmsParams sent = deliver(call("+15559876543"));
        assertEquals("+15559876543", sent.getDestinationAddress());
        assertEquals("Away" + AD, sent.getText());
        // The general reply to the unknown caller did not move Ann's window, so she still gets
        // Busy.
        assertEquals("Ann's window is still open", "Busy" + AD, deliver(call(ANN)).getText());

        app().sendBroadcast(call("+15557654321"));
        idle();
        // The reply is edited after the call rings but before answer starts CallService, so the
        // service reads "Out" when it starts.
        general("Out");
        sent = answer();
        assertEquals("+15557654321", sent.getDestinationAddress());
        assertEquals("Out" + AD, sent.getText());
        // Three replies were sent in this test, Away, Busy and Out, and each left one history
        // entry.
        assertEquals(3, read("history/u1", HistoryM.class).size());
    }
}
