/*
 * Watches posted notifications from Facebook Messenger and Skype and answers each sender once per
 * delay by firing the notification's own inline-reply action with a template stored in Firebase.
 * When a matching notification arrives, onNotificationPosted records the sender name in a field
 * and calls extractWearNotification. That method registers one-shot history reads. Each read
 * compares the newest history entry for that sender against the current time minus the
 * TIME_DURATION setting, then calls sendReply or sendReplySkype. Those hand the chosen action to
 * ReplyIntentSender or ReplyIntentSenderSkype, which read the ad suffix and the template, send the
 * reply and push a history entry. All of these share the sender names and boolean gates held in
 * fields, so a later notification can overwrite values that an earlier read has not yet used.
 */
package com.melvatia.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.AddMessageM;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Listens for Facebook Messenger and Skype notifications and answers them through their inline
 * reply action with the user's stored template. A sender is answered only if history shows no
 * earlier reply to them, or the last one is older than the TIME_DURATION setting. The decision
 * runs in Firebase callbacks that read the data once, and the boolean fields below act as gates
 * between them.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLServiceClassNew97 extends NotificationListenerService {

    /**
     * One-shot gate for sending. It is set just before sendReply or sendReplySkype and cleared
     * right before the reply intent is sent. A second reply sender started for the same
     * notification must not resend unless a fresh decision has set it again.
     */
    private boolean isNewNotificationComing = false;
    private boolean isSkypeMessgaeComing = false;
    private boolean isVerificationComplete = false;
    private boolean isFacebookMsgOn = false;
    private boolean isSkypeMsgOn = false;
    /**
     * Holds the result of the last history scan: true when no history entry matched the sender.
     * Every match sets it false and ends the scan. Each scan starts it at true, so an empty
     * history counts as no match.
     */
    private boolean isUserNotContainsInArray = true;
    private boolean isZeroTimeMsgSend = false;
    private boolean isWhatsappGroupMsg = false;
    private boolean isWhatsAppMsgOn = false;
    private boolean isWhatsAppSubscribed = false;

    private String messageUserName = "";
    private String skypeUserName = "";
    private String whatsappUserName = "";
    private String incomingMessageType = "";
    private String addMessage = "";

    private String facebookMsg = "";
    private String skypeMsg = "";
    private String whatsAppMsg = "";


    private String TAG = "NLServiceClassNew97";
    private List<HistoryM> historyList = new ArrayList<>();
    private List<UserMessageM> userMessageMS = new ArrayList<>();
    private List<AddMessageM> addMessageMS = new ArrayList<>();
    private Uri sound = null;

    private DatabaseReference messageDatabase;
    private DatabaseReference historyDatabase;
    private DatabaseReference addMessageDatabase;

    private Context context;


    /**
     * Builds the three Firebase references the listeners use. USER_ID is read only here, so the
     * messages and history paths stay fixed for the life of the service even if the stored id
     * changes later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        String USER_ID = "";
        // The "MY_TEXT_BACK_DATA" preferences are read again in extractWearNotification and in
        // both reply senders. Settings changed there take effect on the next notification without
        // restarting the service, but USER_ID does not.
        SharedPreferences appPrefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        USER_ID = appPrefs.getString("USER_ID", "");
        isVerificationComplete = appPrefs.getBoolean("IS_VERIFICATION_COMPLETE", false);

        addMessageDatabase = FirebaseDatabase.getInstance().getReference("add_message");
        messageDatabase = FirebaseDatabase.getInstance().getReference("messages");
        // Templates live under messages/<USER_ID> and reply history under history/<USER_ID>;
        // add_message is read from its root, not per user.
        messageDatabase = messageDatabase.child(USER_ID);

        historyDatabase = FirebaseDatabase.getInstance().getReference("history");
        historyDatabase = historyDatabase.child(USER_ID);

        userMessageMS = new ArrayList<>();
        addMessageMS = new ArrayList<>();
    }

    /**
     * Entry point for every posted notification. Only the two package names below are handled, and
     * each handled notification leads to one call of extractWearNotification, whose result is
     * posted on the default EventBus.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pck = sbn.getPackageName();
        boolean isOngoing = sbn.isOngoing();

        // Ongoing Messenger notifications are ignored entirely, so no sender name is recorded for
        // them.
        if (pck.equals("com.facebook.orca") && !isOngoing) {
            incomingMessageType = "FACEBOOK";
            NotificationWear notificationWear = new NotificationWear();
            notificationWear.packageName = sbn.getPackageName();
            try {
                // The sender name is the ticker text up to the first ':'. For a ticker such as
                // "Ann: hi" messageUserName becomes "Ann", and that value must equal the userName
                // saved in history for the delay check to match. A notification without ticker
                // text throws here; the catch leaves the earlier name and flags in place, and
                // extraction still runs.
                String mTicker = sbn.getNotification().tickerText.toString();
                // The notification sound is kept in a field, and ReplyIntentSender sends a
                // Messenger reply only when this is not null.
                sound = sbn.getNotification().sound;
                StringTokenizer mTokenizer = new StringTokenizer(mTicker, ":");
                messageUserName = mTokenizer.nextToken();
                // Each new notification clears the equal-minute gate, so one reply can again be
                // sent when the delay has just elapsed to the minute.
                isZeroTimeMsgSend = false;
                context = getApplicationContext();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Extraction is what starts the history reads and replies; the returned wrapper is
            // posted only afterwards, and the replies happen later in Firebase callbacks.
            NotificationWear wear = extractWearNotification(sbn);
            EventBus.getDefault().post(wear);
        }

        // Skype notifications always update the sender name and the one-shot Skype gate, including
        // ongoing ones. Only non-ongoing ones go on to extraction and a reply.
        if (pck.equals("com.skype.raider")) {

            context = getApplicationContext();
            Bundle extras = sbn.getNotification().extras;
            // For Skype the notification title is taken as the sender name, and that is what
            // history userName values are compared against.
            skypeUserName = extras.getString(Notification.EXTRA_TITLE);
            // This gate lets ReplyIntentSenderSkype fill only one remote input per notification.
            // It is cleared at the first send there.
            isSkypeMessgaeComing = true;
            isZeroTimeMsgSend = false;
            if (!isOngoing) {
                incomingMessageType = "SKYPE";
                NotificationWear wear = extractWearNotification(sbn);
                EventBus.getDefault().post(wear);
            }
        }
    }


    /**
     * Removal is only logged; no field or gate is reset when a notification goes away.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        System.out.println(":::::::: onNotificationRemoved: ");
    }

    /**
     * Reads the per-app reply settings, starts the asynchronous reply decision for Skype and
     * Messenger, and synchronously copies the remote inputs, pages, extras, tag and content intent
     * into a NotificationWear. The returned object does not wait for any reply to be sent.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private NotificationWear extractWearNotification(StatusBarNotification statusBarNotification) {

        System.out.println("::::::::::::::::: statusBarNotification: " + statusBarNotification.getPackageName());
        Notification notification = statusBarNotification.getNotification();
        SharedPreferences appPrefs = getSharedPreferences(("MY_TEXT_BACK_DATA"), MODE_PRIVATE);
        // Both settings default to off, so no reply is attempted until the matching switch has
        // been stored as true.
        boolean isSettingsFbOn = appPrefs.getBoolean("IS_SETTINGS_FB_ON", false);
        boolean isSettingsSkypeOn = appPrefs.getBoolean("IS_SETTINGS_SKYPE_ON", false);
        // TIME_DURATION is a number of minutes kept as a string, with 15 as the default. It is
        // parsed with Integer.valueOf inside the callbacks, so a non-numeric value would throw
        // there rather than here.
        String mTimeDuration = appPrefs.getString("TIME_DURATION", "15");
        System.out.println("isSettingsSkypeOn: :::::::::: " + isSettingsSkypeOn);
        NotificationWear notificationWear = new NotificationWear();
        notificationWear.packageName = statusBarNotification.getPackageName();

        NotificationCompat.WearableExtender wearableExtender = null;
        List<NotificationCompat.Action> actions = null;

        // Actions are read through the compat WearableExtender for the Messenger path and for the
        // remote inputs returned below. The Skype path reads the platform actions array directly.
        wearableExtender = new NotificationCompat.WearableExtender(notification);
        actions = wearableExtender.getActions();
        System.out.println("actions::::::::::::: " + actions.size());

        // The package check uses contains, so any package whose name includes "skype" takes this
        // path when the Skype setting is on.
        if (statusBarNotification.getPackageName().contains("skype") && isSettingsSkypeOn) {

            try {
                Notification.Action[] notificationActions = statusBarNotification.getNotification().actions;
                System.out.println("notificationActions size:::::::::::: " + notificationActions.length);
                for (Notification.Action notificationAction : notificationActions) {
                    // Remote inputs on Notification.Action exist only from KITKAT_WATCH, hence the
                    // version check. One history read is registered for each action that accepts
                    // text input, and each may send a reply.
                    if (notificationAction != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && notificationAction.getRemoteInputs() != null) {
                        System.out.println("title:Name<<::::::::: " + notificationAction.title.toString());
                        // The history is read once, as it stands when the notification comes.
                        historyDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // historyList is a field shared by every pending history callback,
                                // so it is cleared and rebuilt from this snapshot before use.
                                historyList.clear();
                                String currentTime = getAfterTime(0);
                                // The duration is negated so getAfterTime returns the time that
                                // many minutes ago. With 15 and a current time of 10:40:05,
                                // afterTime holds 10:25:05 on the same day. At 00:05 it rolls back
                                // to 23:50 of the previous day, and the day comparison below then
                                // decides.
                                String afterTime = getAfterTime(-Integer.valueOf(mTimeDuration));
                                // The time one delay ago is split on a space, then on '-' and ':',
                                // and read as year, month, day and hour, minute, second.
                                // getAfterTime gives them in that order for the comparison below.
                                StringTokenizer afterDateTimeTokens = new StringTokenizer(afterTime, " ");
                                String addDate = afterDateTimeTokens.nextToken();
                                String time = afterDateTimeTokens.nextToken();

                                StringTokenizer dateTokens = new StringTokenizer(addDate, "-");
                                String y = dateTokens.nextToken();
                                String mo = dateTokens.nextToken();
                                String d = dateTokens.nextToken();

                                StringTokenizer timeTokens = new StringTokenizer(time, ":");
                                String h = timeTokens.nextToken();
                                String m = timeTokens.nextToken();
                                String s = timeTokens.nextToken();

                                // Every child of history/<USER_ID> becomes one HistoryM, whatever
                                // app it was written for; only the userName match below separates
                                // senders.
                                for (DataSnapshot messageData : dataSnapshot.getChildren()) {
                                    HistoryM hist = messageData.getValue(HistoryM.class);
                                    historyList.add(hist);
                                }
                                // Snapshot children come in key order, and push keys grow over
                                // time, so reversing puts the most recent entry first and the scan
                                // below meets the latest reply to each sender before older ones.
                                Collections.reverse(historyList);
                                isUserNotContainsInArray = true;
                                for (int j = 0; j < historyList.size(); j++) {
                                    HistoryM historyM = historyList.get(j);
                                    String userName = historyM.getUserName();
                                    String date = historyM.getDate();

                                    String formattedDate = "";
                                    try {
                                        // Entries are written in this "MMM dd, yyyy hh:mm a" form
                                        // by the reply senders below and the call services. The
                                        // formats must stay in step, or parsing fails and the entry
                                        // is skipped.
                                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                                        // The 12-hour stored time is turned into a 24-hour,
                                        // zero-padded form, e.g. "03:07 PM" becomes "15:07:00".
                                        // Seconds are always 00 because the stored form has none,
                                        // so the comparison never needs them.
                                        Date parsedDate = formatter.parse(date);
                                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");
                                        formattedDate = format.format(parsedDate);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }

                                    String DateAndTime = formattedDate;
                                    StringTokenizer lastReplyDateTimeTokens = null;
                                    String YearD = null;
                                    String MonthD = null;
                                    String DayD = null;
                                    String HourD = null;
                                    String MinuteD = null;
                                    String SecondD = null;
                                    try {
                                        // Splitting on '|' and trimming removes the spaces around
                                        // the separator, leaving "dd-MM-yyyy" and "HH:mm:ss"
                                        // parts.
                                        lastReplyDateTimeTokens = new StringTokenizer(DateAndTime, "|");
                                        String datePart = lastReplyDateTimeTokens.nextToken().trim();
                                        String timePart = lastReplyDateTimeTokens.nextToken().trim();

                                        // history date is stored as dd-MM-yyyy
                                        dateTokens = new StringTokenizer(datePart, "-");
                                        DayD = dateTokens.nextToken().trim();
                                        MonthD = dateTokens.nextToken().trim();
                                        YearD = dateTokens.nextToken().trim();

                                        timeTokens = new StringTokenizer(timePart, ":");
                                        HourD = timeTokens.nextToken().trim();
                                        MinuteD = timeTokens.nextToken().trim();
                                        SecondD = timeTokens.nextToken().trim();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The time one delay ago is compared with the last reply from
                                    // the year down, and the first field that differs decides: a
                                    // reply is sent when that time is the later one, so the whole
                                    // delay has passed since the last reply.
                                    if (userName.equals(skypeUserName)) {

                                        // Each difference is computed before its equality test,
                                        // but it is used only when that field differs. The string
                                        // test works because both sides are zero-padded, so "05"
                                        // is compared with "05" and not with "5".
                                        int year = Integer.valueOf(y) - Integer.valueOf(YearD);
                                        if (y.equals(YearD)) {
                                            int month = Integer.valueOf(mo) - Integer.valueOf(MonthD);
                                            if (mo.equals(MonthD)) {

                                                int day = Integer.valueOf(d) - Integer.valueOf(DayD);
                                                if (d.equals(DayD)) {

                                                    int hour = Integer.valueOf(h) - Integer.valueOf(HourD);
                                                    if (h.equals(HourD)) {

                                                        // Worked example with a duration of 15 and a last
                                                        // reply at 10:20. At 10:40 the time one delay ago is
                                                        // 10:25, later than 10:20, so a reply is sent. At
                                                        // 10:35 it is 10:20 itself, so one reply is sent per
                                                        // notification. At 10:30 nothing is sent.
                                                        int minute = Integer.valueOf(m) - Integer.valueOf(MinuteD);

                                                        // A positive minute difference means the time one
                                                        // delay ago is later than the last reply, so the
                                                        // full delay has passed and a reply goes out.
                                                        if (minute > 0) {
                                                            isUserNotContainsInArray = false;
                                                            isNewNotificationComing = true;
                                                            sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                                        } else if (minute == 0) {
                                                            if (!isZeroTimeMsgSend) {
                                                                isUserNotContainsInArray = false;
                                                                isZeroTimeMsgSend = true;
                                                                isNewNotificationComing = true;
                                                                sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                                            } else {
                                                                isUserNotContainsInArray = false;
                                                            }

                                                        } else {
                                                            isUserNotContainsInArray = false;
                                                        }
                                                    } else {
                                                        // The hours differ, so the sign alone decides. For
                                                        // example, 11:05 one delay ago against a last reply
                                                        // at 10:50 gives 1 and a reply, even though the
                                                        // minute field is smaller.
                                                        if (hour > 0) {
                                                            isUserNotContainsInArray = false;
                                                            isNewNotificationComing = true;
                                                            sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                                        } else {
                                                            isUserNotContainsInArray = false;
                                                        }
                                                    }
                                                } else {
                                                    if (day > 0) {
                                                        isUserNotContainsInArray = false;
                                                        isNewNotificationComing = true;
                                                        sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                                    } else {
                                                        isUserNotContainsInArray = false;
                                                    }
                                                }
                                            } else {
                                                if (month > 0) {
                                                    isUserNotContainsInArray = false;
                                                    isNewNotificationComing = true;
                                                    sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                                } else {
                                                    isUserNotContainsInArray = false;
                                                }
                                            }
                                        } else {
                                            // Year, month and day are handled the same way: the
                                            // first differing field decides by its sign and the
                                            // lower fields are not looked at.
                                            if (year > 0) {
                                                isUserNotContainsInArray = false;
                                                isNewNotificationComing = true;
                                                sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                            } else {
                                                isUserNotContainsInArray = false;
                                            }
                                        }
                                        // Only the newest entry for this sender counts, so the
                                        // scan stops at the first match whether or not a reply was
                                        // sent.
                                        break;


                                    } else {
                                        // Entries for other senders keep the flag true, so
                                        // reaching the end of the list without a match leads to a
                                        // first-time reply below.
                                        isUserNotContainsInArray = true;
                                    }
                                }
                                // A sender with no usable history entry gets a reply at once, with
                                // no delay check.
                                if (isUserNotContainsInArray) {
                                    isNewNotificationComing = true;
                                    sendReplySkype(statusBarNotification, notificationAction.title.toString());
                                }
                            }

                            // A cancelled read leaves the flags unchanged and sends nothing for
                            // this action.
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        try {

            // This loop runs for every handled package. Its Messenger branch adds one history read
            // per action that has remote inputs, and the last line collects remote inputs for the
            // returned wrapper.
            for (NotificationCompat.Action action : actions) {
                if (action != null && action.getRemoteInputs() != null) {
                    System.out.println("actions inside::::::::::::: " + actions.size());
                    // This is the same contains test as for Skype, so any package name with
                    // "facebook" qualifies when the setting is on. Because Skype package names do
                    // not contain it, a Skype notification only contributes its remote inputs
                    // here.
                    if (statusBarNotification.getPackageName().contains("facebook") && isSettingsFbOn) {
                        // This callback repeats the Skype decision with messageUserName and
                        // sendReply. It differs in one way: an entry that cannot be parsed or
                        // split is skipped before the name check, so it can never be the matching
                        // entry.
                        historyDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                historyList.clear();
                                String currentTime = getAfterTime(0);
                                String afterTime = getAfterTime(-Integer.valueOf(mTimeDuration));
                                StringTokenizer afterDateTimeTokens = new StringTokenizer(afterTime, " ");
                                String addDate = afterDateTimeTokens.nextToken();
                                String time = afterDateTimeTokens.nextToken();

                                StringTokenizer dateTokens = new StringTokenizer(addDate, "-");
                                String y = dateTokens.nextToken();
                                String mo = dateTokens.nextToken();
                                String d = dateTokens.nextToken();

                                StringTokenizer timeTokens = new StringTokenizer(time, ":");
                                String h = timeTokens.nextToken();
                                String m = timeTokens.nextToken();
                                String s = timeTokens.nextToken();

                                for (DataSnapshot messageData : dataSnapshot.getChildren()) {
                                    HistoryM hist = messageData.getValue(HistoryM.class);
                                    historyList.add(hist);
                                }
                                Collections.reverse(historyList);

                                // An entry whose date fails to parse, e.g. one written in another
                                // language, is skipped.
                                String YearD = "";
                                String MonthD = "";
                                String DayD = "";

                                String HourD = "";
                                String MinuteD = "";
                                String SecondD = "";
                                // Each scan starts at true, so an empty history or one with no
                                // usable entry for this sender leads to a reply.
                                isUserNotContainsInArray = true;
                                for (int j = 0; j < historyList.size(); j++) {
                                    HistoryM historyM = historyList.get(j);

                                    String userName = historyM.getUserName();
                                    String date = historyM.getDate();

                                    StringTokenizer lastReplyDateTimeTokens = null;

                                    try {
                                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                                        Date parsedDate = formatter.parse(date);
                                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");
                                        String formattedDate = format.format(parsedDate);

                                        lastReplyDateTimeTokens = new StringTokenizer(formattedDate, "|");
                                        String datePart = lastReplyDateTimeTokens.nextToken().trim();
                                        String timePart = lastReplyDateTimeTokens.nextToken().trim();

                                        // history date is stored as dd-MM-yyyy
                                        dateTokens = new StringTokenizer(datePart, "-");
                                        DayD = dateTokens.nextToken().trim();
                                        MonthD = dateTokens.nextToken().trim();
                                        YearD = dateTokens.nextToken().trim();

                                        timeTokens = new StringTokenizer(timePart, ":");
                                        HourD = timeTokens.nextToken().trim();
                                        MinuteD = timeTokens.nextToken().trim();
                                        SecondD = timeTokens.nextToken().trim();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }

                                    // The match is exact and case-sensitive against the name taken
                                    // from the ticker, so a name saved in any other form counts as
                                    // a new sender.
                                    if (userName.equals(messageUserName)) {
                                        int year = Integer.valueOf(y) - Integer.valueOf(YearD);
                                        if (y.equals(YearD)) {
                                            int month = Integer.valueOf(mo) - Integer.valueOf(MonthD);
                                            if (mo.equals(MonthD)) {

                                                int day = Integer.valueOf(d) - Integer.valueOf(DayD);
                                                if (d.equals(DayD)) {

                                                    int hour = Integer.valueOf(h) - Integer.valueOf(HourD);
                                                    if (h.equals(HourD)) {

                                                        int minute = Integer.valueOf(m) - Integer.valueOf(MinuteD);

                                                        if (minute > 0) {
                                                            isUserNotContainsInArray = false;
                                                            isNewNotificationComing = true;
                                                            sendReply(statusBarNotification, action.title.toString());
                                                        } else if (minute == 0) {
                                                            if (!isZeroTimeMsgSend) {
                                                                isUserNotContainsInArray = false;
                                                                isZeroTimeMsgSend = true;
                                                                isNewNotificationComing = true;
                                                                sendReply(statusBarNotification, action.title.toString());
                                                            } else {
                                                                isUserNotContainsInArray = false;
                                                            }
                                                        } else {
                                                            isUserNotContainsInArray = false;
                                                        }
                                                    } else {
                                                        if (hour > 0) {
                                                            isUserNotContainsInArray = false;
                                                            isNewNotificationComing = true;
                                                            sendReply(statusBarNotification, action.title.toString());

                                                        } else {
                                                            isUserNotContainsInArray = false;
                                                        }
                                                    }
                                                } else {
                                                    if (day > 0) {
                                                        isUserNotContainsInArray = false;
                                                        isNewNotificationComing = true;
                                                        sendReply(statusBarNotification, action.title.toString());

                                                    } else {
                                                        isUserNotContainsInArray = false;
                                                    }
                                                }
                                            } else {
                                                if (month > 0) {
                                                    isUserNotContainsInArray = false;
                                                    isNewNotificationComing = true;
                                                    sendReply(statusBarNotification, action.title.toString());

                                                } else {
                                                    isUserNotContainsInArray = false;
                                                }
                                            }
                                        } else {
                                            if (year > 0) {
                                                isUserNotContainsInArray = false;
                                                isNewNotificationComing = true;
                                                sendReply(statusBarNotification, action.title.toString());
                                            } else {
                                                isUserNotContainsInArray = false;
                                            }
                                        }
                                        // As in the Skype path, the first and newest matching
                                        // entry ends the scan.
                                        break;
                                    } else {
                                        isUserNotContainsInArray = true;
                                    }
                                }
                                // The title of the action that registered this callback is passed
                                // on; sendReply then looks it up again among the platform actions.
                                if (isUserNotContainsInArray) {
                                    isNewNotificationComing = true;
                                    sendReply(statusBarNotification, action.title.toString());
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }

                    // Remote inputs are gathered from every action that has them, whatever the
                    // package or settings, and the wrapper carries them for any EventBus
                    // subscriber.
                    notificationWear.remoteInputs.addAll(Arrays.asList(action.getRemoteInputs()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wearable pages, extras, tag and content intent are copied so the posted wrapper
        // describes the notification without holding the StatusBarNotification.
        List<Notification> pages = wearableExtender.getPages();
        notificationWear.pages.addAll(pages);

        notificationWear.bundle = statusBarNotification.getNotification().extras;
        notificationWear.tag = statusBarNotification.getTag();
        notificationWear.pendingIntent = statusBarNotification.getNotification().contentIntent;
        return notificationWear;
    }

    /**
     * Returns the local time shifted by the given number of minutes, formatted as "yyyy-MM-dd
     * HH:mm:ss". Negative values go back in time, and Calendar carries the change into hour, day,
     * month and year.
     */
    public static String getAfterTime(int afterTime) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, afterTime);
        // The fixed English locale keeps the digits and field order stable for the tokenizing in
        // the history callbacks.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        System.out.println(sdf.format(cal.getTime()));
        return sdf.format(cal.getTime());
    }

    /**
     * Finds the first platform action that accepts remote input and whose title contains the given
     * text, and hands it to ReplyIntentSender, whose constructor starts the send. The method
     * returns after that first match. If no title matches, nothing is sent and
     * isNewNotificationComing stays set for a later sender.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void sendReply(StatusBarNotification statusBarNotification, String name) {

        System.out.println(":::::::::::::::: sendReply " + name);
        Notification notification = statusBarNotification.getNotification();
        Notification.Action[] actions = notification.actions;
        for (Notification.Action action : actions) {
            // The title match uses contains, so a shorter title passed in can select an earlier
            // action whose title merely includes it.
            if (action != null && action.getRemoteInputs() != null && action.title.toString().contains(name)) {

                System.out.println("name:Inside Send Reply:::::::::::: " + name);
                if (action.getRemoteInputs() != null) {
                    ReplyIntentSender sender = new ReplyIntentSender(action);
                    return;
                }
            }
        }
    }

    /**
     * Same lookup as sendReply, but it hands the action to ReplyIntentSenderSkype, which adds the
     * Skype one-shot gate and history tagging.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void sendReplySkype(StatusBarNotification statusBarNotification, String name) {

        System.out.println(":::::::::::::::: sendReply " + name);
        Notification notification = statusBarNotification.getNotification();
        Notification.Action[] actions = notification.actions;
        for (Notification.Action action : actions) {
            if (action != null && action.getRemoteInputs() != null && action.title.toString().contains(name)) {
                System.out.println("name:Inside Send Reply:::::::::::: " + name);
                if (action.getRemoteInputs() != null) {
                    ReplyIntentSenderSkype sender = new ReplyIntentSenderSkype(action);
                    return;
                }
            }
        }
    }


    /**
     * Sends one Skype reply for the given action. Construction starts two chained Firebase reads:
     * first the ad suffix, then the user's templates. The reply goes out only if the chosen
     * template is on, isNewNotificationComing is set and isSkypeMessgaeComing is still set.
     */
    public class ReplyIntentSenderSkype {
        final Notification.Action action;

        /**
         * The action is stored before the send starts because the nested callbacks read it through
         * this field.
         */
        ReplyIntentSenderSkype(Notification.Action action) {
            this.action = action;
            sendNativeIntent();
        }

        /**
         * The subscription and Skype-template flags are read once here, before the reads, and
         * captured by the callbacks. A change made while the reads are pending does not affect
         * this reply.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        private void sendNativeIntent() {
            SharedPreferences appPrefs = getSharedPreferences(("MY_TEXT_BACK_DATA"), MODE_PRIVATE);
            String USER_ID = appPrefs.getString("USER_ID", null);


            boolean isSkypeMessageCreated = appPrefs.getBoolean("IS_SKYPE_MESSAGE_CREATED", false);
            boolean isSubscribed = appPrefs.getBoolean("IS_SUBSCRIBED", false);

            // The add_message children are loaded into addMessageMS; only the subscription flag
            // decides the suffix that follows.
            addMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    addMessageMS.clear();
                    for (DataSnapshot messageData : dataSnapshot.getChildren()) {
                        AddMessageM messageM = messageData.getValue(AddMessageM.class);
                        addMessageMS.add(messageM);
                    }
                    // Subscribers get an empty suffix, so a template "Busy" becomes "Busy"
                    // followed by two newlines. Otherwise the app's ad string follows the blank
                    // line.
                    if (isSubscribed) {
                        addMessage = "";
                    } else {
                        addMessage = getString(R.string.Ad_message);
                    }

                    // The template read is nested inside the first callback so that addMessage is
                    // already set when the templates are built.
                    messageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            userMessageMS.clear();
                            for (DataSnapshot messageData : dataSnapshot.getChildren()) {
                                UserMessageM userMessageM = messageData.getValue(UserMessageM.class);
                                userMessageMS.add(userMessageM);
                            }

                            String messageId = "";
                            // Template choice depends on list order. Each GENERAL entry met is
                            // taken, with the suffix appended. Without IS_SKYPE_MESSAGE_CREATED
                            // the loop stops at the first GENERAL entry. With it, the loop stops
                            // at the first SKYPE entry: if that entry is on, its text replaces any
                            // earlier choice; if it is off, a GENERAL entry met before it remains.
                            for (int k = 0; k < userMessageMS.size(); k++) {
                                UserMessageM userMessageM = userMessageMS.get(k);
                                String messageType = userMessageM.getMessageType();
                                if (messageType.equals("GENERAL")) {
                                    skypeMsg = userMessageM.getMessage();
                                    isSkypeMsgOn = userMessageM.isOn();
                                    messageId = userMessageM.getMessageId();
                                    skypeMsg = skypeMsg + "\n\n" + addMessage;
                                }
                                if (isSkypeMessageCreated) {
                                    if (messageType.equals("SKYPE")) {
                                        if (userMessageM.isOn()) {
                                            skypeMsg = userMessageM.getMessage();
                                            isSkypeMsgOn = userMessageM.isOn();
                                            messageId = userMessageM.getMessageId();
                                            skypeMsg = skypeMsg + "\n\n" + addMessage;
                                        }
                                        break;
                                    }
                                } else {
                                    if (messageType.equals("GENERAL")) {
                                        skypeMsg = userMessageM.getMessage();
                                        isSkypeMsgOn = userMessageM.isOn();
                                        messageId = userMessageM.getMessageId();
                                        skypeMsg = skypeMsg + "\n\n" + addMessage;

                                        break;
                                    }
                                }
                            }
                            // When no entry sets isSkypeMsgOn, the value left from an earlier
                            // reply applies, because it is a field.
                            if (isSkypeMsgOn) {
                                if (isNewNotificationComing) {
                                    for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                        // The first remote input takes the reply and clears this
                                        // gate, so any further inputs of the same action are left
                                        // empty until the next Skype notification sets it again.
                                        if (isSkypeMessgaeComing) {
                                            isSkypeMessgaeComing = false;
                                            Intent sendIntent = new Intent();
                                            Bundle msg = new Bundle();

                                            // The text is stored under the input's result key.
                                            // addResultsToIntent then packs it in the form the
                                            // receiving app reads from the fired intent.
                                            msg.putCharSequence(remoteInput.getResultKey(), skypeMsg);
                                            RemoteInput.addResultsToIntent(action.getRemoteInputs(), sendIntent, msg);

                                            try {
                                                // Cleared before sending, so a failed send is not
                                                // tried again for this notification.
                                                isNewNotificationComing = false;
                                                // Firing the action's PendingIntent with the filled
                                                // intent is what delivers the reply. If it throws,
                                                // the catch skips the history write below, so no
                                                // entry records an unsent reply.
                                                action.actionIntent.send(getApplicationContext(), 0, sendIntent);
                                                // This pattern must match the "MMM dd, yyyy hh:mm a"
                                                // parse in the history callbacks. Both use the
                                                // default locale, so month names and the AM/PM
                                                // marker round-trip on the same device.
                                                String notificationDateTime = (new SimpleDateFormat("MMM dd, yyyy hh:mm a")).format(Calendar.getInstance().getTime());
                                                // push() makes a fresh time-ordered key. That is why
                                                // reversing the history list puts this entry first
                                                // in the next scan.
                                                String messageIdPush = historyDatabase.push().getKey();
                                                // skypeUserName is read when the write happens, not
                                                // when the notification came, so a Skype
                                                // notification posted during the reads would record
                                                // the newer sender.
                                                HistoryM historyM = new HistoryM(messageIdPush, messageId, USER_ID, "", "", skypeUserName, skypeMsg, notificationDateTime, "SKYPE", "SKYPE");
                                                // The next notification from this sender is timed
                                                // against this entry.
                                                historyDatabase.child(messageIdPush).setValue(historyM);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With the template off, the gate is cleared, so nothing is sent
                                // for this notification.
                                isNewNotificationComing = false;
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * Messenger counterpart of ReplyIntentSenderSkype, with the same two chained reads and
     * template choice. It sends only when the posted notification had a sound, and it has no
     * per-input gate.
     */
    public class ReplyIntentSender {
        final Notification.Action action;

        ReplyIntentSender(Notification.Action action) {
            this.action = action;
            sendNativeIntent();
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        private void sendNativeIntent() {
            SharedPreferences appPrefs = getSharedPreferences(("MY_TEXT_BACK_DATA"), MODE_PRIVATE);
            String USER_ID = appPrefs.getString("USER_ID", null);


            // IS_FACEBOOK_MESSAGE_CREATED decides whether a FACEBOOK template may override the
            // GENERAL one, just as the Skype flag does in the other sender.
            boolean isFacebookMessageCreated = appPrefs.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
            boolean isSubscribed = appPrefs.getBoolean("IS_SUBSCRIBED", false);

            addMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    addMessageMS.clear();
                    for (DataSnapshot messageData : dataSnapshot.getChildren()) {
                        AddMessageM messageM = messageData.getValue(AddMessageM.class);
                        addMessageMS.add(messageM);
                    }
                    if (isSubscribed) {
                        addMessage = "";
                    } else {
                        addMessage = getString(R.string.Ad_message);
                    }

                    messageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            userMessageMS.clear();
                            for (DataSnapshot messageData : dataSnapshot.getChildren()) {
                                UserMessageM userMessageM = messageData.getValue(UserMessageM.class);
                                userMessageMS.add(userMessageM);
                            }

                            String messageId = "";
                            // The selection follows the same order rules as the Skype sender, with
                            // FACEBOOK in place of SKYPE.
                            for (int k = 0; k < userMessageMS.size(); k++) {
                                UserMessageM userMessageM = userMessageMS.get(k);
                                String messageType = userMessageM.getMessageType();
                                if (messageType.equals("GENERAL")) {
                                    facebookMsg = userMessageM.getMessage();
                                    isFacebookMsgOn = userMessageM.isOn();
                                    messageId = userMessageM.getMessageId();
                                    facebookMsg = facebookMsg + "\n\n" + addMessage;
                                }
                                if (isFacebookMessageCreated) {
                                    if (messageType.equals("FACEBOOK")) {
                                        if (userMessageM.isOn()) {
                                            facebookMsg = userMessageM.getMessage();
                                            isFacebookMsgOn = userMessageM.isOn();
                                            messageId = userMessageM.getMessageId();
                                            facebookMsg = facebookMsg + "\n\n" + addMessage;
                                        }
                                        break;
                                    }
                                } else {
                                    if (messageType.equals("GENERAL")) {
                                        facebookMsg = userMessageM.getMessage();
                                        isFacebookMsgOn = userMessageM.isOn();
                                        messageId = userMessageM.getMessageId();
                                        facebookMsg = facebookMsg + "\n\n" + addMessage;

                                        break;
                                    }
                                }
                            }

                            // A reply is attempted only when the last Messenger notification
                            // carried a sound. When it did not, both flags are left unchanged,
                            // including isNewNotificationComing.
                            if (sound != null) {
                                if (isFacebookMsgOn) {
                                    if (isNewNotificationComing) {
                                        // isNewNotificationComing is checked once before the loop,
                                        // so every remote input of the action is filled and fired,
                                        // and each successful send writes its own history entry.
                                        for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                            Intent sendIntent = new Intent();
                                            Bundle msg = new Bundle();

                                            msg.putCharSequence(remoteInput.getResultKey(), facebookMsg);
                                            RemoteInput.addResultsToIntent(action.getRemoteInputs(), sendIntent, msg);

                                            try {
                                                // The gate is cleared before firing, so no other
                                                // pending decision for this notification can send
                                                // again unless it sets the gate anew.
                                                isNewNotificationComing = false;
                                                action.actionIntent.send(getApplicationContext(), 0, sendIntent);
                                                String notificationDateTime = (new SimpleDateFormat("MMM dd, yyyy hh:mm a")).format(Calendar.getInstance().getTime());
                                                String messageIdPush = historyDatabase.push().getKey();
                                                // The entry stores messageUserName as userName,
                                                // which is the value the next Messenger scan
                                                // compares against the ticker name.
                                                HistoryM historyM = new HistoryM(messageIdPush, messageId, USER_ID, "", "", messageUserName, facebookMsg, notificationDateTime, "FACEBOOK", "FACEBOOK");
                                                historyDatabase.child(messageIdPush).setValue(historyM);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    }
                                } else {
                                    // A switched-off template clears the gate, so nothing more is
                                    // sent for this notification.
                                    isNewNotificationComing = false;
                                }
                            }
                        }

                        // A failed template read sends nothing and leaves the gate set.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }

                // A failed add_message read stops the chain before the templates are read, so no
                // reply is sent.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });


        }
    }


}
