/*
 * Answers an incoming call or text with an automatic SMS taken from the user's reply messages, and
 * logs each reply to the Firebase history node. onStartCommand reads the caller's number and event
 * type from MyApplication, scans the device contacts to learn whether the caller is known, and
 * then walks a copy of the message list. A matching message that is on and past its wait schedules
 * its own text at once. The other paths only set sendGeneral, which decides after the loop whether
 * the GENERAL message goes out. Every reply goes through handleStart, which sends five seconds
 * later when a connection is reported, and matched contact entries get a new reply window through
 * updateContactTime. State passes between these steps through instance fields, and the shared
 * incoming number and type are reset at the end of a verified start.
 */
package com.melvatia.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.AddMessageM;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.model.ContactsDatabaseM;
import com.melvatia.model.MessageModel;
import com.melvatia.support.ConnectionDetecter;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A started service with no binding: each start handles the one incoming event that MyApplication
 * holds at that moment. Decisions made in one part of onStartCommand are read in later parts
 * through instance fields, which is why several of them are cleared at the top of each start.
 */
public class CallServiceLocalDB extends Service {
    /**
     * historyDatabase points at history/<USER_ID> and is set again at every start, so a changed
     * USER_ID takes effect on the next event. Each logged reply is pushed to it as a new child
     * under a generated key.
     */
    private  DatabaseReference messageDatabase,addMessageDatabase,historyDatabase ;

    /**
     * Working copy of the user's reply messages, rebuilt from MyApplication's list at each
     * verified start in the same order. That order decides which message is examined first, which
     * GENERAL message supplies the general reply, and which GENERAL message the off-message paths
     * consult.
     */
    private List<UserMessageM> userMessageMS = new ArrayList<>();
    private List<AddMessageM> addMessageMS = new ArrayList<>();

    /**
     * Cleared at the top of every start.
     */
    private List<ContactsDatabaseM> contactsDataM = new ArrayList<>();
    /**
     * sendGeneral holds "yes" or "no" and carries the decision from the message loop to the
     * general reply after it. It is a field, and only the paths that touch it change it, so a
     * start whose loop never sets it keeps the previous value. The general* fields hold the text,
     * id and type of the last GENERAL message the loop reached, and generaluserImage is always set
     * to "" there.
     */
    private String addMessage = "", sendGeneral = "no", generalMessage = "",  generalmessageId="", generalmessageType="", generaluserImage="";
    /**
     * These flags live on the service instance, so they carry over between loop iterations and
     * between starts. Only isHistoryLogged, isSmsSent and isContactContains are cleared at each
     * start. countryCodeWasAdded is cleared right after each number that set it.
     */
    private boolean isVerificationComplete = true ,isContactContains = false, isSettingOn = false,
            countryCodeWasAdded = false, isSmsSent = false, isHistoryLogged = false;
    /**
     * Set only inside the known-caller branch for messages that have a contact list. It is true
     * when the last such message had a type other than the incoming type. It is not cleared at
     * each start, so a start that never reaches that branch keeps the earlier value.
     */
    private boolean noItemsMatched = false;
    /**
     * Actions for the sent and delivery broadcast filters registered in sendSMS.
     */
    private static final String SMS_SEND_ACTION = "CTS_SMS_SEND_ACTION";
    private static final String SMS_DELIVERY_ACTION = "CTS_SMS_DELIVERY_ACTION";
    private ConnectionDetecter connectionDetecter;
    /**
     * Both stay null until the first sendSMS call registers them, and onDestroy releases them.
     */
    private BroadcastReceiver sentReceiver, deliveryReceiver;
    /**
     * Returning null means no client can bind, so the service only runs through start requests.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Reads the same preferences that onStartCommand reads again at every start, so the values set
     * here only matter until the first start arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // USER_ID defaults to "" when absent. IS_VERIFICATION_COMPLETE defaults to false, and
        // while it is false the whole reply logic is skipped.
        SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String userUID = prefs.getString("USER_ID", "");
        isVerificationComplete = prefs.getBoolean("IS_VERIFICATION_COMPLETE", false);

        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(userUID);

        userMessageMS = new ArrayList<>();
        addMessageMS = new ArrayList<>();
        contactsDataM = new ArrayList<>();

    }

    /**
     * Handles one incoming event per call: it reads the number, checks the contacts, decides on a
     * reply and schedules it. Exceptions are printed and swallowed by the two catch blocks, and
     * every exit returns the default Service result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are read again here, so changes to the user or the verification flag made
        // since onCreate apply to this event.
        SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String userUID = prefs.getString("USER_ID", "");
        isVerificationComplete = prefs.getBoolean("IS_VERIFICATION_COMPLETE", false);
        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(userUID);
        // These flags are per start. isHistoryLogged limits the history write and the contact
        // window update to the first reply matched in this start, isSmsSent limits the texts, and
        // isContactContains tells whether this caller is a known contact.
        // Clearing them here is what lets the next call be answered.
        isHistoryLogged = false;
        // If these stayed true from the previous event, isSmsSent would make handleStart's
        // runnables skip every send.
        isSmsSent = false;
        isContactContains = false;
        String phoneNumberDigitsOnly;
  // Both start empty so that the length check and the matching below always see a non-null value,
  // even on the early return.
  String incomingNumber="", normalizedNumber="";
        try {
        contactsDataM.clear();
         // This is whatever MyApplication last stored. After a verified start it is
         // "+000000000000", written at the end of this method, until a new event replaces it.
         incomingNumber = MyApplication.getInstance().getIncomingCallNumber();

        // the raw incoming number is kept for sending; the normalized one is used for matching
        if (incomingNumber.length() >= 10) {
            // Example: "+1 (555) 123-4567" becomes "+15551234567". A number without "+" is kept
            // exactly as received, spaces included.
            if (incomingNumber.contains("+")) {
                normalizedNumber = "+" + incomingNumber.replaceAll("[\\D]", "");
            } else {
                normalizedNumber = incomingNumber;
            }
        }else{
            // A number shorter than 10 characters ends the start before the contact scan. Nothing
            // is sent, and the stored incoming number and type are not reset.
            return super.onStartCommand(intent, flags, startId);
        }

        HashSet<String> normalizedNumbersAlreadyFound = new HashSet<String>();
        // No selection or sort is given, so every phone row of every contact is read, and a
        // contact with several numbers yields several rows.
        Cursor cur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null,
                null, null);

        // The scan stops at the first matching row with isContactContains true. If no row matches,
        // the flag stays false and the caller is handled as unknown.
        while (cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts._ID));
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String uri_string = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            normalizedNumbersAlreadyFound.add(phone);

            System.out.println("id :" + id + "Contact1 : " + name + ", Number " + phone+", image_uri "+uri_string);
            if(uri_string != null)
                System.out.println(Uri.parse(uri_string));

            // Contact numbers get the same normalization as the message contact numbers further
            // down. A leading "+" means the digits already carry a country code.
            phoneNumberDigitsOnly = phone;

            if (phoneNumberDigitsOnly.startsWith("+")) {
                countryCodeWasAdded = true;
            }

            // The "+" is stripped here along with every other non-digit, which is why the flag
            // above records that it was there.
            phoneNumberDigitsOnly = phoneNumberDigitsOnly.replaceAll("[\\D]", "");

            if (phoneNumberDigitsOnly != null) {

                // numbers without a country code get the SIM country's code prefixed
                if (!countryCodeWasAdded) {

                    // Example: "0 98765 43210" strips to "09876543210", which has 11 digits, so
                    // the last 10, "9876543210", are kept. If the SIM country gives "91", the
                    // result is "+919876543210".
                    if(phoneNumberDigitsOnly.length()>10){
                        phoneNumberDigitsOnly = phoneNumberDigitsOnly.substring(phoneNumberDigitsOnly.length() - 10);
                    }

                    phoneNumberDigitsOnly = "+" + GetCountryZipCode() + phoneNumberDigitsOnly;
                }
                // A number that began with "+" only gets back the "+" it lost to digit stripping,
                // with no code added.
                if (countryCodeWasAdded) {

                    if (!phoneNumberDigitsOnly.startsWith("+")) {
                        phoneNumberDigitsOnly = "+" + phoneNumberDigitsOnly;
                    }

                    countryCodeWasAdded = false;
                }
            }

            System.out.println("Final Number is: " + phoneNumberDigitsOnly);


            // Three tests count as a match: the numbers are equal, or either one contains the
            // other. Example: an incoming "9876543210" without "+" is kept raw, and the contact
            // "+919876543210" contains it, so the caller is known.
            if (phoneNumberDigitsOnly.equals(normalizedNumber)) {
                isContactContains = true;
                break;
            }else if(normalizedNumber.contains(phoneNumberDigitsOnly)){
                isContactContains = true;
                break;
            }else if(phoneNumberDigitsOnly.contains(normalizedNumber)){
                isContactContains = true;
                break;
            }
        }
        cur.close();

        // Unsubscribed users get the ad text appended after three line breaks. updateContactTime
        // cuts that ending off to store only the message.
        if (prefs.getBoolean("IS_SUBSCRIBED", false)) {
            // A subscribed user gets no ad text, but the reply still ends with the three line
            // breaks added when it is built.
            addMessage = "";
        } else {
            addMessage = getString(R.string.Ad_message);
        }

        try {
            // Without a completed verification nothing is decided or sent, and the incoming number
            // and type stay in MyApplication.
            if (isVerificationComplete) {

                userMessageMS.clear();
                // CALL messages depend on IS_SETTINGS_CALL_ON and MESSAGE messages on
                // IS_SETTINGS_TEXT_ON. Both default to false, and isSettingOn also starts false,
                // so until a switch is turned on no path sends a reply.
                boolean isSettingsCallOn = prefs.getBoolean("IS_SETTINGS_CALL_ON", false);
                boolean isSettingsTextOn = prefs.getBoolean("IS_SETTINGS_TEXT_ON", false);
                // INITIAL_TIME is the start time a contact entry holds before its first reply. An
                // entry whose start equals it is answered at once, without the wait.
                String initialTime = prefs.getString("INITIAL_TIME", "1970-01-01 01:01:01");
                String currentDate = getCurrentTimeStamp();
                // TIME_DURATION is a string of minutes, parsed with Integer.valueOf where it is
                // used. A non-numeric value throws on the next line, before anything is sent, and
                // the inner catch ends the decision step.
                String timeDuration = prefs.getString("TIME_DURATION", "15");
                // afterDate is now plus TIME_DURATION minutes. updateContactTime stores it as the
                // matched entry's end time.
                String afterDate = getAfterTime(Integer.valueOf(timeDuration));

                // The current time is split into year, month, day, hour and minute. Each contact
                // start time gets the same split, so both must keep the "yyyy-MM-dd HH:mm:ss"
                // shape or nextToken throws.
                StringTokenizer currentDateTimeTokens = new StringTokenizer(currentDate, " ");
                // The current time is tokenized once here and compared with each contact's start
                // time below.
                String cu_date = currentDateTimeTokens.nextToken();
                String cu_time = currentDateTimeTokens.nextToken();

                StringTokenizer currentDateTokens = new StringTokenizer(cu_date, "-");
                String cu_year = currentDateTokens.nextToken();
                String cu_month = currentDateTokens.nextToken();
                String cu_day = currentDateTokens.nextToken();

                StringTokenizer currentTimeTokens = new StringTokenizer(cu_time, ":");
                String cu_hour = currentTimeTokens.nextToken();
                String cu_min = currentTimeTokens.nextToken();
                // The seconds token is read and dropped, so the minute rule ignores seconds.
                currentTimeTokens.nextToken();

                // type is the kind of incoming event stored by MyApplication. It is compared with
                // message types exactly in the known-caller check and without regard to case in
                // the GENERAL switch. After a handled start it reads "NULL".
                String type = MyApplication.getInstance().getIncomingType();

                // comparedNumber is normalizedNumber in "+digits" form. It is used only where a
                // message contact number lacks "+".
                String comparedNumber = normalizedNumber;
                if (normalizedNumber != null) {
                    if (normalizedNumber.contains("+")) {
                        comparedNumber = "+" + normalizedNumber.replaceAll("[\\D]", "");
                    }
                }

                // The application's message list is copied field by field into new UserMessageM
                // objects, keeping its order. The loop below works only on these copies.
                for (int i = 0; i < MyApplication.getInstance().getUserMsgsList().size(); i++) {
                    MessageModel messageModel = MyApplication.getInstance().getUserMsgsList().get(i);
                    UserMessageM userMessageM = new UserMessageM();

                    userMessageM.setUserId(messageModel.getUserId());
                    userMessageM.setMessageId(messageModel.getMessageId());
                    userMessageM.setMessage(messageModel.getMessage());
                    userMessageM.setMessageType(messageModel.getMessageType());
                    userMessageM.setOn(messageModel.isOn());
                    userMessageM.setUserMessageContacts(messageModel.getUserMessageContacts());
                    userMessageM.setDate(messageModel.getDate());
                    userMessageM.setForGroup(messageModel.getForGroup());
                    userMessageM.setAssociatedGroupId(messageModel.getAssociatedGroupId());

                    userMessageMS.add(userMessageM);
                }

                // Main decision loop. For each message it either schedules that message's own
                // reply, or only records in sendGeneral whether the GENERAL reply should go out
                // after the loop. A break inside a contact loop leaves only that loop, and later
                // messages are still examined. The breaks directly at this level, in the
                // no-contact-list branch and where the switch is off for an unknown caller, end
                // the whole loop.
                for (int i = 0; i < userMessageMS.size(); i++) {
                    UserMessageM userMessageM = userMessageMS.get(i);
                    List<UserMessageContacts> userMessageContacts;
                    String message = userMessageM.getMessage();
                    String messageId = userMessageM.getMessageId();
                    String messageType = userMessageM.getMessageType();
                    String forGroup = userMessageM.getForGroup();
                    String associatedGroupId = userMessageM.getAssociatedGroupId();
                    // With several GENERAL messages, the last one the loop reaches supplies the
                    // general reply's text, id and type.
                    if (messageType.equals("GENERAL")) {
                        generalMessage = userMessageM.getMessage();
                        generalmessageId = userMessageM.getMessageId();
                        generaluserImage = "";
                        generalmessageType = userMessageM.getMessageType();
                    }
                    boolean isOn = userMessageM.isOn();


                    // isSettingOn picks the user switch that governs this message. CALL and MESSAGE use
                    // their own switch, and GENERAL uses the switch of the incoming type. For any
                    // other incoming type or message type, isSettingOn keeps the value left by the
                    // previous message or start.
                    switch (messageType) {

                        // Example: an incoming CALL with IS_SETTINGS_CALL_ON true and
                        // IS_SETTINGS_TEXT_ON false makes isSettingOn true for CALL messages and
                        // for GENERAL ones, and false for MESSAGE ones.
                        case "CALL":
                            isSettingOn = isSettingsCallOn;
                            break;
                        case "MESSAGE":
                            isSettingOn = isSettingsTextOn;
                            break;

                        case "GENERAL":
                            if(type.equalsIgnoreCase("CALL")){
                                isSettingOn = isSettingsCallOn;
                            }else if(type.equalsIgnoreCase("MESSAGE")){
                                isSettingOn = isSettingsTextOn;
                            }

                            break;
                    }

                    userMessageContacts = userMessageM.getUserMessageContacts();

                    // Known caller. Only messages that have a contact list can send their own
                    // reply, and only when their type equals the incoming type. So a GENERAL
                    // message is skipped here unless the incoming type is literally "GENERAL".
                    if (isContactContains) {
                        if (userMessageContacts != null) {
                            // Example: an incoming CALL skips a MESSAGE-type message and sets
                            // noItemsMatched. A later CALL-type message with a contact list clears
                            // it again, so the last such message decides the flag.
                            if (type.equals(messageType)) {
                                noItemsMatched = false;
                            } else {
                                noItemsMatched = true;
                                continue;
                            }
                            // Each contact of the message is normalized and compared with the
                            // caller. Most outcomes end this loop with a break, but some
                            // elapsed-time branches fall through to the next contact when the wait
                            // is not over.
                            for (int j = 0; j < userMessageContacts.size(); j++) {
                                UserMessageContacts recipient = userMessageContacts.get(j);

                                String userNumber = recipient.getMessageUserContactNumber();
                                String recipientNumber = recipient.getMessageUserContactNumber();
                                String userName = recipient.getMessageUserName();
                                String userImage = recipient.getContactImage();
                                String userStartDate = recipient.getStartTime();
                                recipient.getEndTime();

                                // The start time is parsed before the number is compared, so every
                                // contact of every examined message must hold a "yyyy-MM-dd
                                // HH:mm:ss" start. One malformed entry throws into the inner
                                // catch, and no later message is examined in this start.
                                StringTokenizer startDateTimeTokens = new StringTokenizer(userStartDate, " ");
                                String date = startDateTimeTokens.nextToken();
                                String time = startDateTimeTokens.nextToken();

                                StringTokenizer startDateTokens = new StringTokenizer(date, "-");
                                String u_year = startDateTokens.nextToken();
                                String u_month = startDateTokens.nextToken();
                                String u_day = startDateTokens.nextToken();

                                StringTokenizer startTimeTokens = new StringTokenizer(time, ":");
                                String u_hour = startTimeTokens.nextToken();
                                String u_min = startTimeTokens.nextToken();
                                startTimeTokens.nextToken();

                                // Same normalization as for device contacts. Without "+", the last
                                // 10 digits get the SIM country code.
                                if (userNumber.startsWith("+")) {
                                    countryCodeWasAdded = true;
                                }
                                userNumber = userNumber.replaceAll("[\\D]", "");

                                if (userNumber != null) {

                                    if (!countryCodeWasAdded) {

                                        if (userNumber.length() > 10) {
                                            userNumber = userNumber.substring(userNumber.length() - 10);
                                        }

                                        userNumber = "+" + GetCountryZipCode() + userNumber;
                                    }
                                    if (countryCodeWasAdded) {

                                        if (!userNumber.startsWith("+")) {
                                            userNumber = "+" + userNumber;
                                        }

                                        countryCodeWasAdded = false;
                                    }
                                }

                                System.out.println("Final userNumber is: " + userNumber);


                                // The match uses the raw incomingNumber, not normalizedNumber. The
                                // raw number must equal the normalized contact number or appear
                                // inside it. Example: the contact "+91 98765 43210" becomes
                                // "+919876543210", which contains the incoming "9876543210".
                                if (userNumber.contains("+")) {
                                    if (userNumber.equals(incomingNumber) || userNumber.contains(incomingNumber)) {
                                        // With the governing switch off, the branch at the end
                                        // clears sendGeneral and stops this contact loop.
                                        if (isSettingOn) {
                                            // A message that is off never sends its own text. The
                                            // else branch below may instead allow the GENERAL
                                            // reply once the wait is over.
                                            if (isOn) {
                                                // First reply to this entry: it goes out at once,
                                                // without waiting TIME_DURATION.
                                                if (userStartDate.equals(initialTime)) {
                                                    String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                    // handleStart only schedules the SMS. The history
                                                    // entry below is written right away, whether or not
                                                    // the SMS is sent later.
                                                    handleStart(incomingNumber, finalMessage);
                                                    String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                    // The history entry records the text with the ad
                                                    // appended, the raw incoming number, and this
                                                    // contact's name and image, and it is stamped in the
                                                    // "MMM dd, yyyy hh:mm a" format.
                                                    if (!isHistoryLogged) {
                                                        String historyId = historyDatabase.push().getKey();
                                                        HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                        historyDatabase.child(historyId).setValue(historyM);

                                                        // updateContactTime rewrites the whole message node,
                                                        // setting this entry's start to now and its end to
                                                        // afterDate. The next event from this caller is then
                                                        // measured from this moment.
                                                        updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                        isHistoryLogged = true;
                                                    }
                                                    // Clearing sendGeneral here stops the general reply
                                                    // from also going out, unless a later message sets
                                                    // it again.
                                                    sendGeneral = "no";
                                                    break;
                                                } else {
                                                    // Elapsed-time rule. Fields are compared from the
                                                    // year down. Within the same hour TIME_DURATION is
                                                    // applied to the minutes. Example: start 10:05, now
                                                    // 10:21, duration 15 gives diff_min 16 > 15, so a
                                                    // reply goes out; at 10:20, 15 is not > 15, so nothing
                                                    // is sent. In a later hour, day, month or year the
                                                    // whole time since the start must be over it: 10:55
                                                    // to 11:01 is 6 minutes. A start time later than now
                                                    // matches no branch.
                                                    int diff_year = Integer.valueOf(cu_year) - Integer.valueOf(u_year);
                                                    // isWaitOver is computed once per contact and used
                                                    // by every date branch except the same-hour one,
                                                    // which uses the minute difference instead.
                                                    boolean isWaitOver = CallService.minutesBetween(userStartDate, currentDate) > Integer.valueOf(timeDuration);

                                                    if (cu_year.equals(u_year)) {
                                                        int diff_month = Integer.valueOf(cu_month) - Integer.valueOf(u_month);
                                                        if (cu_month.equals(u_month)) {
                                                            int diff_day = Integer.valueOf(cu_day) - Integer.valueOf(u_day);
                                                            if (cu_day.equals(u_day)) {
                                                                int diff_hour = Integer.valueOf(cu_hour) - Integer.valueOf(u_hour);
                                                                // Same hour: the minute difference alone decides,
                                                                // and the contact loop ends here whether or not a
                                                                // reply went out.
                                                                if (cu_hour.equals(u_hour)) {
                                                                    int diff_min = Integer.valueOf(cu_min) - Integer.valueOf(u_min);
                                                                    // The test is strictly greater, so a difference
                                                                    // equal to TIME_DURATION sends nothing.
                                                                    if (Integer.valueOf(timeDuration) < diff_min) {
                                                                        String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                                        handleStart(incomingNumber, finalMessage);
                                                                        String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                                        if (!isHistoryLogged) {
                                                                            String historyId = historyDatabase.push().getKey();
                                                                            HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                            historyDatabase.child(historyId).setValue(historyM);

                                                                            updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                            isHistoryLogged = true;
                                                                        }

                                                                        sendGeneral = "no";
                                                                    } else {
                                                                        // Still inside the wait: sendGeneral is cleared too,
                                                                        // so a known caller in their window gets no general
                                                                        // reply from this pass.
                                                                        sendGeneral = "no";
                                                                    }
                                                                    break;

                                                                }
                                                                // Same day, different hour: only isWaitOver decides.
                                                                // When it is false there is no break, and the next
                                                                // contact of this message is tried.
                                                                if (isWaitOver) {
                                                                    String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                                    handleStart(incomingNumber, finalMessage);
                                                                    String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                                    if (!isHistoryLogged) {
                                                                        String historyId = historyDatabase.push().getKey();
                                                                        HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                        historyDatabase.child(historyId).setValue(historyM);

                                                                        updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                        isHistoryLogged = true;
                                                                    }

                                                                    sendGeneral = "no";
                                                                    break;
                                                                }

                                                            } else if (isWaitOver) {
                                                                // Different day in the same month. The reply is sent
                                                                // only when isWaitOver is true; otherwise the loop
                                                                // moves on to the next contact.
                                                                String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                                handleStart(incomingNumber, finalMessage);
                                                                String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                                if (!isHistoryLogged) {
                                                                    String historyId = historyDatabase.push().getKey();
                                                                    HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                    historyDatabase.child(historyId).setValue(historyM);

                                                                    updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                    isHistoryLogged = true;
                                                                }

                                                                sendGeneral = "no";
                                                                break;
                                                            }
                                                        } else if (isWaitOver) {
                                                            // Different month in the same year, with the same
                                                            // rule: send when the wait is over, or else fall
                                                            // through to the next contact.
                                                            String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                            handleStart(incomingNumber, finalMessage);
                                                            String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                            if (!isHistoryLogged) {
                                                                String historyId = historyDatabase.push().getKey();
                                                                HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                historyDatabase.child(historyId).setValue(historyM);

                                                                updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                isHistoryLogged = true;
                                                            }

                                                            sendGeneral = "no";
                                                            break;
                                                        }
                                                    } else if (isWaitOver) {
                                                        // Different year. Again isWaitOver alone decides,
                                                        // and a false value lets the contact loop continue.
                                                        String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                        handleStart(incomingNumber, finalMessage);
                                                        String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                        if (!isHistoryLogged) {
                                                            String historyId = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                            historyDatabase.child(historyId).setValue(historyM);

                                                            updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                            isHistoryLogged = true;
                                                        }

                                                        sendGeneral = "no";
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // Message off but caller matched: the same date
                                                // checks run. Once the wait is over, the first
                                                // GENERAL message in the list decides sendGeneral:
                                                // "yes" if it is on, "no" if it is off. With no
                                                // GENERAL message in the list, sendGeneral keeps its
                                                // earlier value.
                                                int diff_year = Integer.valueOf(cu_year) - Integer.valueOf(u_year);
                                                boolean isWaitOver = CallService.minutesBetween(userStartDate, currentDate) > Integer.valueOf(timeDuration);

                                                if (cu_year.equals(u_year)) {
                                                    int diff_month = Integer.valueOf(cu_month) - Integer.valueOf(u_month);
                                                    if (cu_month.equals(u_month)) {
                                                        int diff_day = Integer.valueOf(cu_day) - Integer.valueOf(u_day);
                                                        if (cu_day.equals(u_day)) {
                                                            int diff_hour = Integer.valueOf(cu_hour) - Integer.valueOf(u_hour);
                                                            if (cu_hour.equals(u_hour)) {
                                                                int diff_min = Integer.valueOf(cu_min) - Integer.valueOf(u_min);
                                                                if (Integer.valueOf(timeDuration) < diff_min) {
                                                                    // Only the first GENERAL message found is consulted.
                                                                    // Both outcomes break, so later GENERAL messages are
                                                                    // ignored.
                                                                    for (int k = 0; k < userMessageMS.size(); k++) {
                                                                        UserMessageM userMessage = userMessageMS.get(k);
                                                                        if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                            if (userMessage.isOn()) {
                                                                                sendGeneral = "yes";
                                                                                break;
                                                                            } else {
                                                                                sendGeneral = "no";
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    sendGeneral = "no";
                                                                }
                                                                // Same hour ends the contact loop even when the wait
                                                                // is not over and sendGeneral is "no".
                                                                break;

                                                            }
                                                            // Different hour on the same day. Without the wait
                                                            // over there is no break, and the next contact is
                                                            // checked.
                                                            if (isWaitOver) {
                                                                for (int k = 0; k < userMessageMS.size(); k++) {
                                                                    UserMessageM userMessage = userMessageMS.get(k);
                                                                    if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                        if (userMessage.isOn()) {
                                                                            sendGeneral = "yes";
                                                                            break;
                                                                        } else {
                                                                            sendGeneral = "no";
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                break;
                                                            }
                                                        } else if (isWaitOver) {
                                                            // Different day in the same month. The first GENERAL
                                                            // message decides sendGeneral only when the wait is
                                                            // over.
                                                            for (int k = 0; k < userMessageMS.size(); k++) {
                                                                UserMessageM userMessage = userMessageMS.get(k);
                                                                if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                    if (userMessage.isOn()) {
                                                                        sendGeneral = "yes";
                                                                        break;
                                                                    } else {
                                                                        sendGeneral = "no";
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            break;
                                                        }
                                                    } else if (isWaitOver) {
                                                        // Different month in the same year, with the same
                                                        // first-GENERAL rule.
                                                        for (int k = 0; k < userMessageMS.size(); k++) {
                                                            UserMessageM userMessage = userMessageMS.get(k);
                                                            if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                if (userMessage.isOn()) {
                                                                    sendGeneral = "yes";
                                                                    break;
                                                                } else {
                                                                    sendGeneral = "no";
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        break;
                                                    }
                                                } else if (isWaitOver) {
                                                    // Different year, with the same first-GENERAL rule,
                                                    // applied only when isWaitOver is true.
                                                    for (int k = 0; k < userMessageMS.size(); k++) {
                                                        UserMessageM userMessage = userMessageMS.get(k);
                                                        if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                            if (userMessage.isOn()) {
                                                                sendGeneral = "yes";
                                                                break;
                                                            } else {
                                                                sendGeneral = "no";
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    break;
                                                }
                                            }

                                        } else {
                                            // Governing switch off: no own reply, no general
                                            // reply, and the contact loop stops at this contact.
                                            sendGeneral = "no";
                                            break;
                                        }
                                    }
                                }else {
                                    // Contact number without "+": it matches only by exact
                                    // equality with comparedNumber. From here on it is handled
                                    // like the "+" branch above.
                                    if (userNumber.equals(comparedNumber)) {

                                        if (isSettingOn) {
                                            if (isOn) {
                                                // Never-answered entry: immediate reply, history and
                                                // a new window, as in the "+" branch.
                                                if (userStartDate.equals(initialTime)) {
                                                    String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                    handleStart(incomingNumber, finalMessage);
                                                    String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                    if (!isHistoryLogged) {
                                                        String historyId = historyDatabase.push().getKey();
                                                        HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                        historyDatabase.child(historyId).setValue(historyM);

                                                        updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                        isHistoryLogged = true;
                                                    }

                                                    sendGeneral = "no";
                                                    break;
                                                } else {
                                                    int diff_year = Integer.valueOf(cu_year) - Integer.valueOf(u_year);
                                                    // The wait is measured by CallService.minutesBetween
                                                    // from the entry's start time to now and compared
                                                    // with TIME_DURATION.
                                                    boolean isWaitOver = CallService.minutesBetween(userStartDate, currentDate) > Integer.valueOf(timeDuration);

                                                    if (cu_year.equals(u_year)) {
                                                        int diff_month = Integer.valueOf(cu_month) - Integer.valueOf(u_month);
                                                        if (cu_month.equals(u_month)) {
                                                            int diff_day = Integer.valueOf(cu_day) - Integer.valueOf(u_day);
                                                            if (cu_day.equals(u_day)) {
                                                                int diff_hour = Integer.valueOf(cu_hour) - Integer.valueOf(u_hour);
                                                                // Same hour: the minute rule decides and the contact
                                                                // loop ends whichever way it goes.
                                                                if (cu_hour.equals(u_hour)) {
                                                                    int diff_min = Integer.valueOf(cu_min) - Integer.valueOf(u_min);
                                                                    if (Integer.valueOf(timeDuration) < diff_min) {
                                                                        String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                                        handleStart(incomingNumber, finalMessage);
                                                                        String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                                        if (!isHistoryLogged) {
                                                                            String historyId = historyDatabase.push().getKey();
                                                                            HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                            historyDatabase.child(historyId).setValue(historyM);

                                                                            updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                            isHistoryLogged = true;
                                                                        }

                                                                        sendGeneral = "no";
                                                                    } else {
                                                                        sendGeneral = "no";
                                                                    }
                                                                    break;

                                                                }
                                                                // Same day, different hour: send only when the wait
                                                                // is over, or else try the next contact.
                                                                if (isWaitOver) {
                                                                    String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                                    handleStart(incomingNumber, finalMessage);
                                                                    String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                                    if (!isHistoryLogged) {
                                                                        String historyId = historyDatabase.push().getKey();
                                                                        HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                        historyDatabase.child(historyId).setValue(historyM);

                                                                        updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                        isHistoryLogged = true;
                                                                    }

                                                                    sendGeneral = "no";
                                                                    break;
                                                                }

                                                            } else if (isWaitOver) {
                                                                // Different day in the same month: a reply goes out
                                                                // only when isWaitOver is true.
                                                                String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                                handleStart(incomingNumber, finalMessage);
                                                                String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                                if (!isHistoryLogged) {
                                                                    String historyId = historyDatabase.push().getKey();
                                                                    HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                    historyDatabase.child(historyId).setValue(historyM);

                                                                    updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                    isHistoryLogged = true;
                                                                }
                                                                sendGeneral = "no";
                                                                break;
                                                            }
                                                        } else if (isWaitOver) {
                                                            // Different month in the same year, with the same
                                                            // isWaitOver rule.
                                                            String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                            handleStart(incomingNumber, finalMessage);
                                                            String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                            if (!isHistoryLogged) {
                                                                String historyId = historyDatabase.push().getKey();
                                                                HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                                historyDatabase.child(historyId).setValue(historyM);

                                                                updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                                isHistoryLogged = true;
                                                            }

                                                            sendGeneral = "no";
                                                            break;
                                                        }
                                                    } else if (isWaitOver) {
                                                        // Different year, with the same isWaitOver rule.
                                                        String finalMessage = message + "\n" + "\n" + "\n" + addMessage;
                                                        handleStart(incomingNumber, finalMessage);
                                                        String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                                                        if (!isHistoryLogged) {
                                                            String historyId = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyId, messageId, userUID, incomingNumber, userImage, userName, finalMessage, timeStamp, messageType, type);
                                                            historyDatabase.child(historyId).setValue(historyM);

                                                            updateContactTime(userUID, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                            isHistoryLogged = true;
                                                        }

                                                        sendGeneral = "no";
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // Message off in the exact-match branch: once the
                                                // wait is over, the first GENERAL message decides
                                                // sendGeneral, as in the "+" branch.
                                                int diff_year = Integer.valueOf(cu_year) - Integer.valueOf(u_year);
                                                boolean isWaitOver = CallService.minutesBetween(userStartDate, currentDate) > Integer.valueOf(timeDuration);

                                                if (cu_year.equals(u_year)) {
                                                    int diff_month = Integer.valueOf(cu_month) - Integer.valueOf(u_month);
                                                    if (cu_month.equals(u_month)) {
                                                        int diff_day = Integer.valueOf(cu_day) - Integer.valueOf(u_day);
                                                        if (cu_day.equals(u_day)) {
                                                            int diff_hour = Integer.valueOf(cu_hour) - Integer.valueOf(u_hour);
                                                            if (cu_hour.equals(u_hour)) {
                                                                int diff_min = Integer.valueOf(cu_min) - Integer.valueOf(u_min);
                                                                if (Integer.valueOf(timeDuration) < diff_min) {
                                                                    // Only the first GENERAL message in the list is
                                                                    // looked at, and the scan breaks on it either way.
                                                                    for (int k = 0; k < userMessageMS.size(); k++) {
                                                                        UserMessageM userMessage = userMessageMS.get(k);
                                                                        if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                            if (userMessage.isOn()) {
                                                                                sendGeneral = "yes";
                                                                                break;
                                                                            } else {
                                                                                sendGeneral = "no";
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    sendGeneral = "no";
                                                                }
                                                                break;

                                                            }
                                                            // Different hour on the same day: the first GENERAL
                                                            // message decides only when the wait is over.
                                                            if (isWaitOver) {
                                                                for (int k = 0; k < userMessageMS.size(); k++) {
                                                                    UserMessageM userMessage = userMessageMS.get(k);
                                                                    if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                        if (userMessage.isOn()) {
                                                                            sendGeneral = "yes";
                                                                            break;
                                                                        } else {
                                                                            sendGeneral = "no";
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                break;
                                                            }
                                                        } else if (isWaitOver) {
                                                            // Different day in the same month, with the same
                                                            // rule.
                                                            for (int k = 0; k < userMessageMS.size(); k++) {
                                                                UserMessageM userMessage = userMessageMS.get(k);
                                                                if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                    if (userMessage.isOn()) {
                                                                        sendGeneral = "yes";
                                                                        break;
                                                                    } else {
                                                                        sendGeneral = "no";
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            break;
                                                        }
                                                    } else if (isWaitOver) {
                                                        // Different month in the same year, with the same
                                                        // rule.
                                                        for (int k = 0; k < userMessageMS.size(); k++) {
                                                            UserMessageM userMessage = userMessageMS.get(k);
                                                            if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                if (userMessage.isOn()) {
                                                                    sendGeneral = "yes";
                                                                    break;
                                                                } else {
                                                                    sendGeneral = "no";
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        break;
                                                    }
                                                } else if (isWaitOver) {
                                                    // Different year, with the same rule.
                                                    for (int k = 0; k < userMessageMS.size(); k++) {
                                                        UserMessageM userMessage = userMessageMS.get(k);
                                                        if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                            if (userMessage.isOn()) {
                                                                sendGeneral = "yes";
                                                                break;
                                                            } else {
                                                                sendGeneral = "no";
                                                                break;
                                                            }
                                                        }
                                                    }

                                                }
                                                // Unlike the "+" branch, this break is reached in
                                                // every date case. An off message therefore ends the
                                                // contact loop at its first match, even while the
                                                // wait lasts.
                                                break;
                                            }

                                        } else {
                                            // Governing switch off: sendGeneral is cleared and the
                                            // contact loop stops.
                                            sendGeneral = "no";
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (userMessageMS.size() == 1) {
                            // Known caller, but this message has no contact list. Only a
                            // one-message list is handled: a GENERAL message sets sendGeneral from
                            // its governing switch and its on flag. The break then ends the main
                            // loop, which has nothing left to examine.
                            if (messageType.equalsIgnoreCase("GENERAL")) {
                                if (isSettingOn) {
                                    if (userMessageM.isOn()) {
                                        sendGeneral = "yes";
                                    } else {
                                        sendGeneral = "no";
                                    }
                                } else {
                                    sendGeneral = "no";
                                }
                            }

                            break;
                        }
                    } else {
                        // Unknown caller. A GENERAL message that is on allows the general reply,
                        // held back only by an entry with the caller's own number in the contacts
                        // of the message being examined. With none, or no contact list, it goes out.
                        if (isSettingOn) {
                            // Every GENERAL message in the list is visited. An on one sets "yes"
                            // and then scans the contacts of the outer message, not its own. An
                            // off one sets "no" and ends this scan.
                            for (int k = 0; k < userMessageMS.size(); k++) {
                                UserMessageM userMessage = userMessageMS.get(k);
                                if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                    if (userMessage.isOn()) {
                                        sendGeneral = "yes";
                                        // The null check in the loop condition means a message
                                        // with no contact list leaves sendGeneral at "yes".
                                        for (int l = 0; userMessageContacts != null && l < userMessageContacts.size(); l++) {
                                            UserMessageContacts recipient = userMessageContacts.get(l);

                                            String recipientNumber = recipient.getMessageUserContactNumber();
                                            // Entries are compared with the raw incoming number by
                                            // exact equality, with no normalization. Only the
                                            // caller's own entry is examined further.
                                            if (!recipientNumber.equals(incomingNumber)) {
                                                continue;
                                            }
                                            recipient.getMessageUserContactNumber();
                                            recipient.getMessageUserName();
                                            recipient.getContactImage();
                                            // Only the start time of the matching entry is used.
                                            String userStartDate = recipient.getStartTime();
                                            recipient.getEndTime();

                                            StringTokenizer startDateTimeTokens = new StringTokenizer(userStartDate, " ");
                                            String date = startDateTimeTokens.nextToken();
                                            String time = startDateTimeTokens.nextToken();

                                            StringTokenizer startDateTokens = new StringTokenizer(date, "-");
                                            String u_year = startDateTokens.nextToken();
                                            String u_month = startDateTokens.nextToken();
                                            String u_day = startDateTokens.nextToken();

                                            StringTokenizer startTimeTokens = new StringTokenizer(time, ":");
                                            String u_hour = startTimeTokens.nextToken();
                                            String u_min = startTimeTokens.nextToken();
                                            startTimeTokens.nextToken();


                                            // The caller's entry with no reply yet triggers the
                                            // general reply and has its window moved. The message
                                            // passed here has no ad text appended.
                                            if (userStartDate.equals(initialTime)) {
                                                sendGeneral = "yes";
                                                // This moves the entry's window in the outer
                                                // message's node, so the next event from this caller
                                                // is measured from now.
                                                updateContactTime(userUID, messageId, message, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                break;
                                            } else {

                                                int diff_year = Integer.valueOf(cu_year) - Integer.valueOf(u_year);
                                                // Same elapsed-time rule as for known callers, but
                                                // here the only outcome is the value of sendGeneral.
                                                boolean isWaitOver = CallService.minutesBetween(userStartDate, currentDate) > Integer.valueOf(timeDuration);

                                                if (cu_year.equals(u_year)) {
                                                    int diff_month = Integer.valueOf(cu_month) - Integer.valueOf(u_month);
                                                    if (cu_month.equals(u_month)) {
                                                        int diff_day = Integer.valueOf(cu_day) - Integer.valueOf(u_day);
                                                        if (cu_day.equals(u_day)) {
                                                            int diff_hour = Integer.valueOf(cu_hour) - Integer.valueOf(u_hour);
                                                            // Same hour: the minute rule sets "yes" or "no" and
                                                            // ends the entry scan.
                                                            if (cu_hour.equals(u_hour)) {
                                                                int diff_min = Integer.valueOf(cu_min) - Integer.valueOf(u_min);
                                                                if (Integer.valueOf(timeDuration) < diff_min) {
                                                                    sendGeneral = "yes";
                                                                    break;
                                                                } else {
                                                                    sendGeneral = "no";
                                                                    break;
                                                                }

                                                            }
                                                            // Same day, different hour: "yes" when the wait is
                                                            // over. Otherwise execution reaches the closing
                                                            // assignment below, which sets "no".
                                                            if (isWaitOver) {
                                                                sendGeneral = "yes";
                                                                break;
                                                            }
                                                        } else if (isWaitOver) {
                                                            // Different day in the same month: "yes" when the
                                                            // wait is over.
                                                            sendGeneral = "yes";
                                                            break;
                                                        }
                                                    } else if (isWaitOver) {
                                                        // Different month in the same year: "yes" when the
                                                        // wait is over.
                                                        sendGeneral = "yes";
                                                        break;
                                                    } else if (isWaitOver) {
                                                        sendGeneral = "yes";
                                                        break;
                                                    }
                                                } else {
                                                    // Different year: isWaitOver alone decides, and the
                                                    // entry scan ends.
                                                    sendGeneral = isWaitOver ? "yes" : "no";
                                                    break;
                                                }
                                                // still within the wait time of the caller's entry
                                                sendGeneral = "no";
                                            }
                                        }
                                    } else {
                                        // An off GENERAL message clears sendGeneral and stops the
                                        // search for further GENERAL messages.
                                        sendGeneral = "no";
                                        break;
                                    }
                                }
                            }

                        } else {
                            // Governing switch off for this message: no general reply, and this
                            // break ends the main loop, so no later message is examined.
                            sendGeneral = "no";
                            break;
                        }
                    }
                }
                // Fallback for a known caller whose messages were skipped for their type. It only
                // acts when the list holds exactly one message, and that message is GENERAL,
                // allowed by the governing switch, and on.
                if (noItemsMatched) {
                    UserMessageM userMessageM = userMessageMS.get(0);
                    List<UserMessageContacts> userMessageContacts = userMessageM.getUserMessageContacts();
                    String messageId = userMessageM.getMessageId();
                    String message = userMessageM.getMessage();
                    String messageType = userMessageM.getMessageType();
                    boolean isOn = userMessageM.isOn();
                    String forGroup = userMessageM.getForGroup();
                    String associatedGroupId = userMessageM.getAssociatedGroupId();

                    if (userMessageMS.size() == 1) {
                        if (userMessageM.getMessageType().equalsIgnoreCase("GENERAL")) {
                            if (isSettingOn) {
                                if (userMessageM.isOn()) {
                                    // The contact list is read without a null check. With a single
                                    // message that set noItemsMatched in this start, the list is
                                    // present, because the flag is set only for messages that have
                                    // one.
                                    for (int l = 0; l < userMessageContacts.size(); l++) {
                                        UserMessageContacts recipient = userMessageContacts.get(l);
                                        String recipientNumber = recipient.getMessageUserContactNumber();
                                        String userNumber = recipient.getMessageUserContactNumber();
                                        String userStartDate = recipient.getStartTime();
                                        recipient.getEndTime();
                                        StringTokenizer startDateTimeTokens = new StringTokenizer(userStartDate, " ");
                                        String date = startDateTimeTokens.nextToken();
                                        String time = startDateTimeTokens.nextToken();
                                        StringTokenizer startDateTokens = new StringTokenizer(date, "-");
                                        String u_year = startDateTokens.nextToken();
                                        String u_month = startDateTokens.nextToken();
                                        String u_day = startDateTokens.nextToken();
                                        StringTokenizer startTimeTokens = new StringTokenizer(time, ":");
                                        String u_hour = startTimeTokens.nextToken();
                                        String u_min = startTimeTokens.nextToken();
                                        startTimeTokens.nextToken();
                                        // The caller's entry is found by exact equality with the
                                        // raw incoming number, and it decides as in the
                                        // unknown-caller branch.
                                        if (userNumber.equals(incomingNumber)) {
                                            // Never-answered entry: "yes", and the window moves to
                                            // now through updateContactTime, with the message
                                            // stored without ad text.
                                            if (userStartDate.equals(initialTime)) {
                                                sendGeneral = "yes";
                                                updateContactTime(userUID, messageId, message, messageType, recipientNumber, userMessageContacts, currentDate, afterDate, isOn, forGroup, associatedGroupId);
                                                break;
                                            } else {



                                                int diff_year = Integer.valueOf(cu_year) - Integer.valueOf(u_year);
                                                boolean isWaitOver = CallService.minutesBetween(userStartDate, currentDate) > Integer.valueOf(timeDuration);

                                                // Within the same year, every case other than the
                                                // same hour reduces to isWaitOver. When it is false
                                                // the scan goes on to later entries. A different
                                                // year also uses isWaitOver, but always ends the
                                                // scan.
                                                if (cu_year.equals(u_year)) {
                                                    int diff_month = Integer.valueOf(cu_month) - Integer.valueOf(u_month);
                                                    if (cu_month.equals(u_month)) {
                                                        int diff_day = Integer.valueOf(cu_day) - Integer.valueOf(u_day);
                                                        if (cu_day.equals(u_day)) {
                                                            int diff_hour = Integer.valueOf(cu_hour) - Integer.valueOf(u_hour);
                                                            if (cu_hour.equals(u_hour)) {
                                                                int diff_min = Integer.valueOf(cu_min) - Integer.valueOf(u_min);
                                                                // Same hour: the minute rule decides, and either
                                                                // outcome breaks.
                                                                if (Integer.valueOf(timeDuration) < diff_min) {
                                                                    sendGeneral = "yes";
                                                                    break;
                                                                } else {
                                                                    sendGeneral = "no";
                                                                    break;
                                                                }
                                                            }
                                                            if (isWaitOver) {
                                                                sendGeneral = "yes";
                                                                break;
                                                            }
                                                        }
                                                        if (isWaitOver) {
                                                            sendGeneral = "yes";
                                                            break;
                                                        }
                                                    }
                                                    if (isWaitOver) {
                                                        sendGeneral = "yes";
                                                        break;
                                                    }
                                                    if (isWaitOver) {
                                                        sendGeneral = "yes";
                                                        break;
                                                    }
                                                } else {
                                                    // Different year: isWaitOver decides and the scan
                                                    // stops.
                                                    sendGeneral = isWaitOver ? "yes" : "no";
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // The message is off: no general reply.
                                    sendGeneral = "no";
                                }
                            } else {
                                // Governing switch off: no general reply.
                                sendGeneral = "no";
                            }

                        }
                    }
                }
                // This runs once, after the loop, so at most one GENERAL reply is scheduled per
                // start, through the same five-second handleStart path.
                if (sendGeneral.equals("yes")) {

                    // "+000000000000" is the value written at the end of each verified start.
                    // Finding it here means no new number arrived, so no general reply is sent.
                    if (!incomingNumber.equals("+000000000000")) {
                        // The ad ending is appended in place to the field. The loop above reloads
                        // the field from the GENERAL message it reaches.
                        generalMessage = generalMessage + "\n" + "\n" + "\n" + addMessage;
                        handleStart(incomingNumber, generalMessage);
                        String timeStamp = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(Calendar.getInstance().getTime());
                        String historyId = historyDatabase.push().getKey();
                        // General replies are logged under the name "Unknown" with an empty image.
                        // This step moves no contact window.
                        HistoryM historyM = new HistoryM(historyId, generalmessageId, userUID, incomingNumber, generaluserImage, "Unknown", generalMessage, timeStamp, generalmessageType, type);
                        historyDatabase.child(historyId).setValue(historyM);
                        sendGeneral = "no";
                    }

                }
                // Resetting the shared type and number marks this event as handled. A later start
                // without a new event sees type "NULL" and the number checked above.
                MyApplication.getInstance().setIncomingType("NULL");
                MyApplication.getInstance().setIncomingCallNumber("+000000000000");
            }
        }catch (Exception e) {
            // Any failure in the decision step, such as a malformed time string, is printed here.
            // The start then ends without the reset above.
            e.printStackTrace();
        }

        } catch (Exception e) {
            // Failures during the contact scan land here, for example a query that returns no
            // cursor. The decision step does not run after such a failure.
            e.printStackTrace();
        }

        // Returns Service's default result, which sets whether the system recreates the service
        // after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Moves the reply window of the first contact whose number equals recipientNumber, setting start to
     * currentDate and end to afterTime. The change is made in the passed list, which is then
     * written as the whole node messages/<userUID>/<messageId> with setValue, replacing what was
     * there. The date field is set to the current time from Utils.
     */
    public void updateContactTime(String userUID, String messageId, String message, String messageType, String recipientNumber, List<UserMessageContacts> userMessageContacts,
                                  String currentDate, String afterTime, boolean isOn, String forGroup, String associatedGroupId) {
        DatabaseReference reference;
        // newDate becomes the message's own date. It is separate from the window times currentDate
        // and afterTime that the caller passes in.
        String newDate = Utils.getCurrentDateTime();

        // When no entry matches, every window stays unchanged, but the node is still rewritten
        // below.
        for(int l=0; l<userMessageContacts.size(); l++){
            UserMessageContacts recipient = userMessageContacts.get(l);

            // recipientNumber is the raw stored contact number taken from this same list, so it matches its
            // own entry. Only the first equal entry is changed.
            if(recipientNumber.equals(recipient.getMessageUserContactNumber())){
                // Both window times use the "yyyy-MM-dd HH:mm:ss" format that onStartCommand
                // tokenizes.
                recipient.setStartTime(currentDate);
                recipient.setEndTime(afterTime);
                break;
            }
        }
         // The path ends at the message id, so only this one message is replaced, with the full
         // contact list as it stands in memory.
         reference = FirebaseDatabase.getInstance().getReference("messages").child(userUID).child(messageId);

        // the message is stored back without the ad text
        String firstMessage = message;
        // Replies are built as message + "\n\n\n" + ad text, so cutting that ending leaves the
        // message itself. For example, "In a meeting\n\n\nAd text" is stored as "In a meeting". A
        // message that has its own line breaks keeps them all.
        if (message.endsWith("\n\n\n" + addMessage)) {
            // Example: a subscribed user has addMessage "", so a reply built as "Back soon" plus
            // three line breaks is stored as "Back soon".
            firstMessage = message.substring(0, message.length() - ("\n\n\n" + addMessage).length());
        }
        // forGroup and associatedGroupId are written back as read from the message, so the group
        // link is kept in the rewritten node.
        UserMessageM userMessage = new UserMessageM(userUID, messageId, firstMessage, messageType
                , isOn, userMessageContacts, newDate, forGroup, associatedGroupId);
        // The write is not awaited: the method returns as soon as setValue is issued.
        reference.setValue(userMessage);
    }

    @Override
    public void onDestroy() {
        // Each receiver exists only after a first sendSMS call, hence the null checks.
        // Unregistering a receiver that was never registered would throw.
        if (sentReceiver != null) unregisterReceiver(sentReceiver);
        if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        super.onDestroy();

    }

    /**
     * Schedules one SMS five seconds later, but only when ConnectionDetecter reports an internet
     * connection. Otherwise the reply is dropped, though the caller has already written history.
     * Because isSmsSent is checked when each runnable runs, the first runnable of a start sends,
     * and once its sendSMS completes the rest skip. This holds unless a new start clears the flag
     * between them.
     */
    void handleStart(String number, String message) {
        System.out.println("send message :::::::::: "+number + " , "+message);
        connectionDetecter=new ConnectionDetecter(CallServiceLocalDB.this);
        if (connectionDetecter.isInternetConnected()) {

            // new Handler() binds to the calling thread's looper. onStartCommand runs on the main
            // thread, which has one.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // message.trim() drops the trailing line breaks left when the ad text is
                    // empty, so "Back soon" plus three line breaks is sent as "Back soon".
                    if (!isSmsSent)
                        sendSMS(number, message.trim());
                }
            }, 5000);

        }
    }

    /**
     * send sms
     * @param phoneNumber Mobile number
     * @param message message
     */
    private void sendSMS(String phoneNumber, String message) {
        SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE); // 0 - for private mode
        prefs.getString("USER_MOBILE", null);
        Log.v("phoneNumber", phoneNumber);
        Log.v("MEssage", message);

        PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), Object.class), 0);

        SmsManager sms = SmsManager.getDefault();
        IntentFilter sentFilter = new IntentFilter(SMS_SEND_ACTION);
        IntentFilter deliveryFilter = new IntentFilter(SMS_DELIVERY_ACTION);

        PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_SEND_ACTION), 0);
        PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_DELIVERY_ACTION), 0);

        // Each receiver is registered once per service and released in onDestroy.
        if (sentReceiver == null) registerReceiver(sentReceiver = new BroadcastReceiver() {
            // Registered once for the service's lifetime and released in onDestroy.
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:

                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

                        break;
                    default:
                        break;
                }
            }
        }, sentFilter);

        // Registered once, like the sent receiver, and released in onDestroy.
        if (deliveryReceiver == null) registerReceiver(deliveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultCode();
            }
        }, deliveryFilter);


        // divideMessage splits the text into parts that each fit one SMS under its encoding. The
        // number of parts picks the send path below.
        ArrayList<String> parts = sms.divideMessage(message);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();

        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(PendingIntent.getBroadcast(getApplicationContext(),
                    0, new Intent(SMS_SEND_ACTION), 0));
            deliveryIntents.add(PendingIntent.getBroadcast(
                    getApplicationContext(), 0, new Intent(SMS_DELIVERY_ACTION),
                    0));
        }

        SmsManager smsmanager = SmsManager.getDefault();
        // With device language "es", or a text too long for one SMS, the text is split into
        // SMS-sized parts and sent as one multipart message. Otherwise it goes out in a single
        // sendTextMessage call.
        if (MyApplication.getInstance().getDeviceLanguage().equalsIgnoreCase("es") || parts.size() > 1) {
            // The text is divided again on this SmsManager. No sent or delivery PendingIntents are
            // passed, so this send triggers no broadcasts.
            ArrayList<String> messages = smsmanager.divideMessage(message);
            smsmanager.sendMultipartTextMessage(phoneNumber, null, messages, null, null);
        } else {
        // Single-part path: the whole text goes out in one sendTextMessage call, again with no
        // sent or delivery intents.
        smsmanager.sendTextMessage(phoneNumber, null, message, null, null);
    }

        // Set once either send call returns. It stays true until the next start clears it, so
        // later scheduled replies from this start are skipped.
        isSmsSent = true;

    }

    /**
     * Returns the local time as "yyyy-MM-dd HH:mm:ss" with English digits, which is the shape
     * onStartCommand splits on " ", "-" and ":". Returns null if formatting throws.
     */
    public static String getCurrentTimeStamp() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
            return dateFormat.format(new Date()); // Find todays date
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns the time the given number of minutes from now, in the same format. Calendar carries
     * over into the hour, day, month or year, so 23:50 plus 15 gives 00:05 on the next day.
     */
    public static String getAfterTime(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Each array entry is "code,ISO". The code of the first entry whose ISO equals the SIM country
     * ISO in upper case is returned, so "91,IN" with SIM ISO "in" gives "91". With no match the
     * result is "", and numbers get just "+" in front. An entry without a comma throws at codeAndIso[1].
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";


        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO is upper-cased so it can match the upper-case ISO in the array
        // entries.
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            String[] codeAndIso = entry.split(",");
            // Both sides are trimmed, so an entry written as "91, IN" still matches.
            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                // The first matching entry wins, and any later entry with the same ISO is ignored.
                break;
            }
        }
        return CountryZipCode;
    }


}
