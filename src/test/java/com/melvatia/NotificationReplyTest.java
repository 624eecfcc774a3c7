package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.services.NLServiceClassNew97;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Messenger and Skype notifications answered through their reply action. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReplyTest {

    static final String AD = "\n\nSent by Melvatia auto-reply";
    private final TimeZone zone = TimeZone.getDefault();
    private NLServiceClassNew97 listener;

    @Before
    public void setUp() {
        // The phone's clock reads about 14:30 (real seconds), well inside an afternoon hour.
        AppTest.clockAt(14, 30);
        AppTest.signedIn("u1", "+15550000000");
        prefs().edit().putBoolean("IS_SETTINGS_SKYPE_ON", true).putBoolean("IS_FACEBOOK_MESSAGE_CREATED", true).commit();
        message("a", "GENERAL", "Busy");
        message("b", "FACEBOOK", "On Messenger later");
        listener = Robolectric.buildService(NLServiceClassNew97.class).create().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static void message(String id, String type, String text) {
        FirebaseDatabase.getInstance().getReference("messages/u1/" + id)
                .setValue(new UserMessageM("u1", id, text, type, true, null, "", "", ""));
        idle();
    }

    /** A reply to the sender in the history, at the given time in the form the app writes. */
    private static void repliedTo(String sender, String type, Date when) {
        repliedTo(sender, type, new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(when));
    }

    private static void repliedTo(String sender, String type, String date) {
        FirebaseDatabase.getInstance().getReference("history/u1/0").setValue(new HistoryM("0", "a", "u1", "", "",
                sender, "Busy", date, type, type));
        idle();
    }

    private void post(String pkg, String sender) {
        post(pkg, sender, 500);
    }

    /** Posts a message notification from the sender as the app's package posts it, with a reply action. */
    private void post(String pkg, String sender, int tasks) {
        RemoteInput input = new RemoteInput.Builder("text").build();
        PendingIntent send = PendingIntent.getBroadcast(app(), 0,
                new Intent("reply." + sender).setPackage(app().getPackageName()), PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", send).addRemoteInput(input).build();
        Notification notification = new Notification.Builder(app(), "chats").setContentTitle(sender)
                .setTicker(sender + ": are you there?").addAction(reply)
                .extend(new Notification.WearableExtender().addAction(reply)).build();
        notification.sound = Uri.parse("content://settings/system/notification_sound");
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // What is due on the main thread, but a bounded number of tasks: a reply loop fails, not hangs.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < tasks && !main.isIdle(); i++) {
            main.runOneTask();
        }
    }

    /** The texts sent through the sender's reply action. */
    private static List<String> repliesTo(String sender) {
        List<String> texts = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (sent.getAction().equals("reply." + sender)) {
                texts.add(RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
            }
        }
        return texts;
    }

    @Test
    public void messengerSendersAreAnsweredOncePerDelay() {
        post("com.facebook.orca", "Ann");
        assertEquals(List.of("On Messenger later" + AD), repliesTo("Ann"));
        List<HistoryM> history = AppTest.read("history/u1", HistoryM.class);
        assertEquals(1, history.size());
        assertEquals("Ann", history.get(0).getUserName());
        assertEquals("FACEBOOK", history.get(0).getHistoryType());

        post("com.facebook.orca", "Ann");
        assertEquals("not again within the delay", 1, repliesTo("Ann").size());

        // A sender whose last reply is long past is answered again.
        repliedTo("Bob", "FACEBOOK", new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
        post("com.facebook.orca", "Bob");
        assertEquals(1, repliesTo("Bob").size());
    }

    @Test
    public void skypeSenderIsAnsweredWhenTheDelayIsOver() {
        // The last reply was 20 minutes ago (the delay is 15).
        repliedTo("Dee", "SKYPE", new Date(System.currentTimeMillis() - 20 * 60 * 1000));
        post("com.skype.raider", "Dee");
        assertEquals(List.of("Busy" + AD), repliesTo("Dee"));
        List<HistoryM> history = AppTest.read("history/u1", HistoryM.class);
        assertEquals(2, history.size());
        assertEquals("Dee", history.get(1).getUserName());
        assertEquals("SKYPE", history.get(1).getHistoryType());

        post("com.skype.raider", "Dee");
        assertEquals("not again within the delay", 1, repliesTo("Dee").size());
    }

    @Test
    public void delayIsTheWholeTimeSinceTheLastReply() {
        // Answered at 10:55, Dee writes again at 11:02, 7 minutes later.
        AppTest.clockAt(11, 2);
        repliedTo("Dee", "SKYPE", new Date(System.currentTimeMillis() - 7 * 60 * 1000));
        post("com.skype.raider", "Dee");
        assertEquals(List.of(), repliesTo("Dee"));

        // A reply written while the phone was in Spanish can't be read back.
        repliedTo("Eve", "SKYPE", new SimpleDateFormat("MMM dd, yyyy hh:mm a", new Locale("es")).format(new Date()));
        post("com.skype.raider", "Eve");
        assertEquals(List.of("Busy" + AD), repliesTo("Eve"));
    }

    @Test
    public void onlyANewMessageIsAnswered() {
        // Dee, answered 10 minutes ago, writes again: not yet. Ten minutes on, a reply to Ann
        // changes the history; Dee wrote nothing new and gets nothing.
        repliedTo("Dee", "SKYPE", new Date(System.currentTimeMillis() - 10 * 60 * 1000));
        post("com.skype.raider", "Dee");
        AppTest.clockAt(14, 40);
        post("com.facebook.orca", "Ann");
        assertEquals(List.of(), repliesTo("Dee"));

        // The user edits the Messenger reply while Bob's message is being answered.
        post("com.facebook.orca", "Bob", 1);
        message("b", "FACEBOOK", "Driving");
        assertEquals(List.of("Driving" + AD), repliesTo("Bob"));
        assertEquals(1, repliesTo("Ann").size());
    }
}
