/*
 * Answers an incoming call or text with an SMS reply built from the user's Firebase data. On each
 * start whose caller number has at least ten characters, the service scans the device contacts to
 * see whether the caller is one of them. It then reads add_message once and, inside that callback,
 * the user's messages node once. The pass over the messages either answers a matching recipient
 * directly, which logs a history record and moves that recipient's start and end times through
 * updateContactTime, or sets sendGeneral so the GENERAL message goes to the caller after the loop.
 * All timing compares stored 'yyyy-MM-dd HH:mm:ss' start stamps with the current stamp against the
 * TIME_DURATION preference in minutes. Flags kept in fields (isHistoryLogged, isSmsSent,
 * countryCodeWasAdded, sendGeneral) carry state between onStartCommand, the two callbacks and the
 * delayed send, so each is reset at a start or right after use.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.DatabaseModels.AddMessageM;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.R;
import com.melvatia.model.ContactsDatabaseM;
import com.melvatia.support.ConnectionDetecter;
import com.melvatia.support.MyApplication;
import com.melvatia.support.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A started service only: onBind returns null, and all work begins in onStartCommand and finishes
 * later in Firebase callbacks and a delayed runnable, which share the fields below.
 */
public class CallService extends Service {


    // Constants
    private static final String SMS_SEND_ACTION =
            "CTS_SMS_SEND_ACTION";
    /**
     * Action names shared by the IntentFilters and PendingIntents built in sendSMS, so a filter
     * and its intents must use the same constant.
     */
    private static final String SMS_DELIVERY_ACTION =
            "CTS_SMS_DELIVERY_ACTION";

    // Member variables
    private List<UserMessageM> userMessageMS=new ArrayList<>();
    /**
     * Refilled from every child of add_message at each start; cleared first so entries from
     * earlier starts do not pile up.
     */
    private List<AddMessageM> addMessageMS=new ArrayList<>();
    private List<ContactsDatabaseM> contactsDataM=new ArrayList<>();

    /**
     * Points at messages/<USER_ID>; rebuilt at every start so a changed USER_ID preference is used
     * from the next start on.
     */
    private DatabaseReference messageDatabase;
    /**
     * The add_message root, read in full once per start before the messages are read.
     */
    private DatabaseReference addMessageDatabase;
    /**
     * Points at history/<USER_ID>; each reply adds one child under a fresh push key.
     */
    private DatabaseReference historyDatabase;
    /**
     * Suffix appended after three newlines to every reply: empty when IS_SUBSCRIBED is true, else
     * the Ad_message string. It is set in the add_message callback, before the messages pass that
     * reads it.
     */
    private String addMessage="";

    /**
     * String flag 'yes' or 'no' that the messages pass sets; after the loop, 'yes' sends the
     * GENERAL reply and the flag goes back to 'no'.
     */
    private String sendGeneral="no";

    /**
     * The text of the last GENERAL entry seen in the pass, used for the general reply after the
     * loop; it is changed in place when the ad suffix is appended.
     */
    private String generalMessage="";
    /**
     * Id and type of that same GENERAL entry, written into the history record of the general
     * reply.
     */
    private String generalmessageId="";
    private String generalmessageType="";
    /**
     * Always set to empty when a GENERAL entry is read, so the general reply's history record has
     * no image.
     */
    private String generaluserImage="";

    /**
     * The messages pass does nothing unless IS_VERIFICATION_COMPLETE was true when the start read
     * it.
     */
    private boolean isVerificationComplete=true;

    /**
     * Set by the contact scan of the current start; true sends the pass into the per-recipient
     * rules, false into the general-only rules.
     */
    private boolean isContactContains=false;
    /**
     * The user's global call or text setting for the message being looked at, chosen by the switch
     * in the pass.
     */
    private boolean isSettingOn=false;


    /**
     * Marks that the number being normalized began with '+'. It is shared by the contact scan and
     * both recipient loops, and each use clears it right after putting the '+' back, so the next
     * number starts from false.
     */
    private boolean countryCodeWasAdded = false;

    private ConnectionDetecter connectionDetecter;
    private BroadcastReceiver sentReceiver, deliveryReceiver;

    /**
     * Reads USER_ID and the verification flag and builds the three references. onStartCommand
     * repeats exactly these reads, so what is set here is replaced at the first start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = this.getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String user_id=prefs.getString("USER_ID", "");
        isVerificationComplete=prefs.getBoolean("IS_VERIFICATION_COMPLETE",false);

        // add_message is one shared root, while messages and history are scoped to the user id
        // read above.
        addMessageDatabase= FirebaseDatabase.getInstance().getReference("add_message");
        messageDatabase= FirebaseDatabase.getInstance().getReference("messages").child(user_id);
        historyDatabase= FirebaseDatabase.getInstance().getReference("history").child(user_id);

        // Fresh empty lists at creation; the start and the callbacks clear and refill them later.
        userMessageMS=new ArrayList<>();
        addMessageMS=new ArrayList<>();
        contactsDataM=new ArrayList<>();
    }

    /**
     * Cleared at each start and set by sendSMS; the delayed runnable in handleStart sends only
     * while it is still false, which limits a start to one SMS unless a new start clears it before
     * the delay ends.
     */
    private boolean isSmsSent=false;
    /**
     * Re-reads preferences and references, resets the per-start flags, scans the contacts, then
     * starts the chained single reads. The reads finish after this method returns. An exception
     * before them, such as a null caller number failing at length(), is printed by the outer catch
     * and the start sends nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = this.getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String user_id=prefs.getString("USER_ID", "");
        isVerificationComplete=prefs.getBoolean("IS_VERIFICATION_COMPLETE",false);

        addMessageDatabase= FirebaseDatabase.getInstance().getReference("add_message");
        messageDatabase= FirebaseDatabase.getInstance().getReference("messages").child(user_id);
        historyDatabase= FirebaseDatabase.getInstance().getReference("history").child(user_id);
        // Cleared here so the per-recipient branch of this start may write one history record and
        // make one updateContactTime call.
        isHistoryLogged=false;
        isSmsSent=false;
        isContactContains=false;
        try {
            contactsDataM.clear();

            // Read from the application object; the end of each pass sets it to '+000000000000'.
            final String incomingNumber= MyApplication.getInstance().getIncomingCallNumber();


            // Numbers shorter than ten characters skip contacts, reads and replies entirely. The
            // value '+000000000000' has 13 characters, so it passes this check and is held back
            // only by the check before the general reply.
            if (incomingNumber.length()>=10)
        {

            String incomingNumber_final;
            // With a '+', every non-digit is stripped and the '+' put back, so '+1 (555) 123-4567'
            // becomes '+15551234567'. Without one the number is kept as given, spaces and dashes
            // included.
            if (incomingNumber.contains("+")){
                String digitsOnly=incomingNumber.replaceAll("[\\D]", "");
                incomingNumber_final="+"+digitsOnly;
            }
            else {
                incomingNumber_final=incomingNumber;
            }


            HashSet<String> normalizedNumbersAlreadyFound = new HashSet<>();
            // Queries every phone row of every contact; the finally block closes the cursor even
            // when the loop breaks early or throws.
            Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            try {
            // Stops at the first row whose normalized number matches; with no match
            // isContactContains stays false from the reset above.
            while (phones.moveToNext()) {
                String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String uri_string = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                normalizedNumbersAlreadyFound.add(phoneNumber);

                System.out.println("id :" +id+"Contact1 : "+name +", Number "+phoneNumber+", image_uri "+ uri_string);

                if (uri_string != null) {
                    Uri uri = Uri.parse(uri_string);
                    System.out.println(uri);
                }




                // Contact numbers get the same shape as the caller: with a leading '+' all digits
                // are kept, otherwise the last ten digits get '+' and the SIM's country code in
                // front.
                if (phoneNumber.startsWith("+")) {
                    countryCodeWasAdded = true;
                }



                // Drops every non-digit, '+', spaces and dashes included; the '+' is put back by
                // one of the two branches below, so the result always starts with '+'.
                String phoneNumberDigitsOnly = phoneNumber.replaceAll("[\\D]", "");






                // '098765 43210' has eleven digits, so '9876543210' is kept and the code from
                // GetCountryZipCode goes between '+' and it. An empty code leaves just
                // '+9876543210'.
                if (countryCodeWasAdded == false) {
                    if (phoneNumberDigitsOnly.length() > 10) {
                        phoneNumberDigitsOnly = phoneNumberDigitsOnly.substring(phoneNumberDigitsOnly.length() - 10);
                    }
                    phoneNumberDigitsOnly = "+" + GetCountryZipCode() + phoneNumberDigitsOnly;
                }
                // Clearing the field here is what lets the next contact without '+' get its
                // country code; a leftover true would skip it.
                if (countryCodeWasAdded) {
                    phoneNumberDigitsOnly = "+" + phoneNumberDigitsOnly;
                    countryCodeWasAdded = false;
                }
                System.out.println("Final Number is: " + phoneNumberDigitsOnly);


                // A match is exact or by containment either way. A caller given as '5551234567'
                // with no '+' matches a contact stored as '+1 555 123 4567' through the last test.
                // When both carry a '+', containment means one is a prefix of the other.
                if (phoneNumberDigitsOnly.equals(incomingNumber_final)){
                    isContactContains=true;
                    break;
                }else {
                    if (incomingNumber_final.contains(phoneNumberDigitsOnly)) {
                        isContactContains = true;
                        break;
                    } else {
                        if (phoneNumberDigitsOnly.contains(incomingNumber_final)) {
                            isContactContains = true;
                            break;
                        }
                    }
                }
            }
            } finally {
            phones.close();
            }


            // Each start reads add_message and then the messages once, so no listener is left behind
            // to run again for later changes.
            addMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                // Refills addMessageMS, picks the ad suffix and only then reads the messages, so
                // the pass always sees the addMessage chosen in this same start.
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    addMessageMS.clear();
                    for(DataSnapshot userSnapshot: dataSnapshot.getChildren()){
                        AddMessageM addMessageM = userSnapshot.getValue(AddMessageM.class);
                        addMessageMS.add(addMessageM);
                    }
                    SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
                    // A subscriber's replies still end in three newlines with nothing after them;
                    // the trim in handleStart's runnable removes them before sending.
                    if (prefs.getBoolean("IS_SUBSCRIBED",false)) {
                        addMessage = "";
                    }
                    else {
                        addMessage = getString(R.string.Ad_message);
                    }

                    // Nesting this read inside the add_message callback is what orders the two
                    // reads.
                    messageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // One try covers the whole pass. A malformed start time, a non-numeric
                            // wait or a null field throws and ends it, and then the caller number
                            // and type are not reset at the end.
                            try {
                                // Without verification the pass does nothing, and the caller
                                // values in MyApplication are left as they were.
                                if(isVerificationComplete) {
                                    userMessageMS.clear();


                            SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
                            String user_id = prefs.getString("USER_ID", null);
                            boolean isSettingsCallOn = prefs.getBoolean("IS_SETTINGS_CALL_ON", false);
                            boolean isSettingsTextOn = prefs.getBoolean("IS_SETTINGS_TEXT_ON", false);
                            // INITIAL_TIME marks a recipient that has never been answered: a start
                            // time equal to it gets a reply at once, with no wait. '1970-01-01
                            // 01:01:01' is used when the preference is missing.
                            String initial_time = prefs.getString("INITIAL_TIME", "1970-01-01 01:01:01");

                            // The wait in minutes, stored as a string; Integer.valueOf throws on
                            // anything that is not a number, which ends the pass.
                            String time_duration = prefs.getString("TIME_DURATION", "15");


                            // Current stamp as 'yyyy-MM-dd HH:mm:ss'; afterDate is the same moment
                            // plus the wait and becomes a recipient's new end time.
                            String current_time_stamp = getCurrentTimeStamp();
                            String afterDate = getAfterTime(Integer.valueOf(time_duration));
                            // The stamp splits into year, month, day, hours, minutes and seconds
                            // strings that keep their leading zeros, so equals() compares them as
                            // text, the same way as the fields of a stored start time.
                            StringTokenizer currentDateTimeTokens = new StringTokenizer(current_time_stamp, " ");
                            String current_Date = currentDateTimeTokens.nextToken();
                            String current_Time = currentDateTimeTokens.nextToken();

                            StringTokenizer currentDateTokens = new StringTokenizer(current_Date, "-");
                            String current_date_year = currentDateTokens.nextToken();
                            String current_date_month = currentDateTokens.nextToken();
                            String current_date_day = currentDateTokens.nextToken();

                            StringTokenizer currentTimeTokens = new StringTokenizer(current_Time, ":");
                            String current_time_hrs = currentTimeTokens.nextToken();
                            String current_time_min = currentTimeTokens.nextToken();
                            String current_time_sec = currentTimeTokens.nextToken();

                            // Each child of messages/<user> becomes one UserMessageM, in the order
                            // the snapshot gives them.
                            for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                                UserMessageM message = userSnapshot.getValue(UserMessageM.class);
                                userMessageMS.add(message);
                            }

                            // The event type for this start; the switch compares it ignoring case,
                            // while the per-recipient test below compares it case-sensitively with
                            // the message type.
                            String type = MyApplication.getInstance().getIncomingType();

                            // Read again here, not taken from the local of the start, so a value
                            // set between the start and this callback is the one used.
                            String incomingNumber = MyApplication.getInstance().getIncomingCallNumber();

                            // digits-only form of the caller, compared with contact numbers that have no "+"
                            String normalizedNumber;
                            if (incomingNumber != null && incomingNumber.contains("+")){
                                String digitsOnly=incomingNumber.replaceAll("[\\D]", "");
                                normalizedNumber="+"+digitsOnly;
                            }
                            else {
                                normalizedNumber=incomingNumber;
                            }

                                // Walks the messages in order. A break inside a recipient loop
                                // leaves only that loop. The breaks in the non-contact branch and
                                // in the lone-GENERAL case without recipients leave this loop too.
                                // The last message to set sendGeneral decides the general reply.
                                for (int j = 0; j < userMessageMS.size(); j++) {
                                    UserMessageM userMessageM = userMessageMS.get(j);


                                    String message = userMessageM.getMessage();
                                    String messageId = userMessageM.getMessageId();
                                    String messageType = userMessageM.getMessageType();

                                    String messageForGroup = userMessageM.getForGroup();
                                    String messageAssignedGroupId = userMessageM.getAssociatedGroupId();



                                    // With several GENERAL entries, the last one in list order
                                    // supplies the general reply's text, id and type.
                                    if (messageType.equals("GENERAL")){
                                        generalMessage = userMessageM.getMessage();
                                        generalmessageId = userMessageM.getMessageId();
                                        generaluserImage="";

                                        generalmessageType = userMessageM.getMessageType();
                                    }



                                    // isOn is this message's own switch; isSettingOn is the user's
                                    // global setting. CALL and MESSAGE entries take the call or
                                    // text setting, and a GENERAL entry takes the one that matches
                                    // the event type. Any other type keeps the value the previous
                                    // message set.
                                    boolean isOn = userMessageM.isOn();
                                    switch (messageType) {
                                        case "CALL":
                                            isSettingOn = isSettingsCallOn;
                                            break;

                                        case "MESSAGE":
                                            isSettingOn = isSettingsTextOn;
                                            break;

                                        case "GENERAL":
                                            if (type.equalsIgnoreCase("CALL"))
                                                isSettingOn = isSettingsCallOn;
                                            else if (type.equalsIgnoreCase("MESSAGE"))
                                                isSettingOn = isSettingsTextOn;
                                            break;
                                    }


                                    // The recipients of this message, each with a stored number,
                                    // name, image and start and end stamps; may be null.
                                    List<UserMessageContacts> userMessageContacts = userMessageM.getUserMessageContacts();


                                    // Callers found in the contacts go through the per-recipient
                                    // rules; any other caller can only get the GENERAL reply.
                                    if (isContactContains) {

                                            if (userMessageContacts != null) {
                                                // Only a message whose type equals the event type is
                                                // checked recipient by recipient. Any other message
                                                // falls to the else branch, which acts only when a
                                                // GENERAL message is the sole entry.
                                                if (type.equals(messageType)) {

                                                    for (int i = 0; i < userMessageContacts.size(); i++) {
                                                        UserMessageContacts recipient = userMessageContacts.get(i);
                                                        String recipientNumber = recipient.getMessageUserContactNumber();

                                                        String contact_number = recipient.getMessageUserContactNumber();
                                                        String userName = recipient.getMessageUserName();
                                                        String userImage = recipient.getContactImage();
                                                        String timeDate = recipient.getStartTime();
                                                        String endTime = recipient.getEndTime();

                                                        // A start time must be 'date time' with '-' and ':'
                                                        // separators. Fewer tokens make nextToken throw
                                                        // NoSuchElementException, which ends the pass.
                                                        StringTokenizer startDateTimeTokens = new StringTokenizer(timeDate, " ");
                                                        String fetched_Date = startDateTimeTokens.nextToken();
                                                        String fetched_Time = startDateTimeTokens.nextToken();

                                                        StringTokenizer startDateTokens = new StringTokenizer(fetched_Date, "-");
                                                        String fetched_date_year = startDateTokens.nextToken();
                                                        String fetched_date_month = startDateTokens.nextToken();
                                                        String fetched_date_day = startDateTokens.nextToken();

                                                        StringTokenizer startTimeTokens = new StringTokenizer(fetched_Time, ":");
                                                        String fetched_time_hrs = startTimeTokens.nextToken();
                                                        String fetched_time_min = startTimeTokens.nextToken();
                                                        String fetched_time_sec = startTimeTokens.nextToken();

                                                        // The same normalization as the contact scan, so a
                                                        // recipient stored without '+' gets '+', the SIM
                                                        // country code and its last ten digits.
                                                        if (recipientNumber.startsWith("+")) {
                                                            countryCodeWasAdded = true;
                                                        }


                                                        String phoneNumberDigitsOnly = recipientNumber.replaceAll("[\\D]", "");
                                                        if (phoneNumberDigitsOnly != null) {
                                                            if (countryCodeWasAdded == false) {
                                                                if (phoneNumberDigitsOnly.length() > 10) {
                                                                    phoneNumberDigitsOnly = phoneNumberDigitsOnly.substring(phoneNumberDigitsOnly.length() - 10);
                                                                }
                                                                phoneNumberDigitsOnly = "+" + GetCountryZipCode() + phoneNumberDigitsOnly;
                                                            }
                                                        }
                                                        if (countryCodeWasAdded) {
                                                            phoneNumberDigitsOnly = "+" + phoneNumberDigitsOnly;
                                                            countryCodeWasAdded = false;
                                                        }
                                                        System.out.println("Final userNumber is: " + phoneNumberDigitsOnly);

                                                        // The raw caller is compared here, not its stripped
                                                        // form. A recipient normalized to '+15551234567'
                                                        // matches a caller given as '5551234567' by
                                                        // containment, but not one given as '+1
                                                        // 555-123-4567'.
                                                        boolean hasCountryCode = phoneNumberDigitsOnly.contains("+");
                                                        boolean isSameNumber;
                                                        if (hasCountryCode) {
                                                            isSameNumber = phoneNumberDigitsOnly.equals(incomingNumber) || phoneNumberDigitsOnly.contains(incomingNumber);
                                                        } else {
                                                            isSameNumber = phoneNumberDigitsOnly.equals(normalizedNumber);
                                                        }

                                                        if (isSameNumber) {

                                                            // With the global setting off, the first matching
                                                            // recipient ends the search for this message with no
                                                            // reply.
                                                            if (!isSettingOn) {
                                                                sendGeneral = "no";
                                                                break;
                                                            }

                                                                // An on message answers the recipient directly; an
                                                                // off one can only hand the caller to the GENERAL
                                                                // message once its wait is over.
                                                                if (isOn) {
                                                                    // A start time still equal to INITIAL_TIME means
                                                                    // this recipient has never been answered, so the
                                                                    // reply goes out at once.
                                                                    if (timeDate.equals(initial_time)) {
                                                                        final String contactNumber = incomingNumber;
                                                                        // The ad text follows three newlines.
                                                                        // updateContactTime cuts them and the ad off again,
                                                                        // so the ad never gets saved back into the message.
                                                                        final String finalMessage = message + "\n\n\n" + addMessage;

                                                                        // The send is delayed and needs an internet
                                                                        // connection, but the history record and the new
                                                                        // times below are written either way.
                                                                        handleStart(contactNumber,finalMessage);



                                                                        // Display form for history, a 12-hour clock with
                                                                        // AM/PM in the device's default locale, unlike the
                                                                        // sortable stamps used for timing.
                                                                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                                                                        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                                                                        // isHistoryLogged is cleared only in onStartCommand.
                                                                        // Because of that, each start writes at most one
                                                                        // history record and makes at most one
                                                                        // updateContactTime call, even when several
                                                                        // messages match the caller.
                                                                        if (!isHistoryLogged){
                                                                            // push() makes a new unique child key, so history
                                                                            // records never overwrite one another.
                                                                            String historyId = historyDatabase.push().getKey();

                                                                            // The stored text includes the ad suffix, together
                                                                            // with the recipient's name and image, the message
                                                                            // type and the event type.
                                                                            HistoryM historyM = new HistoryM(historyId, messageId, user_id, contactNumber, userImage, userName, finalMessage, currentDateandTime, messageType, type);
                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                            // Moves this recipient's start to now and end to now
                                                                            // plus the wait, so a call inside the wait does not
                                                                            // get an immediate reply.
                                                                            updateContactTime(user_id, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, current_time_stamp, afterDate, isOn, messageForGroup, messageAssignedGroupId);



                                                                            isHistoryLogged=true;
                                                                        }

                                                                        // Stops at the first matching recipient; 'no' keeps
                                                                        // this message from also causing the general reply,
                                                                        // unless a later message sets it again.
                                                                        sendGeneral = "no";
                                                                        break;
                                                                    } else {
                                                                        // each unit is compared only while the larger ones are equal
                                                                        int year = Integer.valueOf(current_date_year) - Integer.valueOf(fetched_date_year);
                                                                        // Whole minutes from the stored start to now,
                                                                        // against the wait. A start 20 minutes ago with a
                                                                        // wait of 15 counts as over; exactly 15 does not. A
                                                                        // bad stamp throws ParseException, caught by the
                                                                        // pass.
                                                                        boolean isWaitOver = minutesBetween(timeDate, current_time_stamp) > Integer.valueOf(time_duration);
                                                                        boolean isTimeOver;
                                                                        boolean isSameHour = false;
                                                                        if (current_date_year.equals(fetched_date_year)) {
                                                                            int month = Integer.valueOf(current_date_month) - Integer.valueOf(fetched_date_month);
                                                                            if (current_date_month.equals(fetched_date_month)) {
                                                                                int day = Integer.valueOf(current_date_day) - Integer.valueOf(fetched_date_day);
                                                                                if (current_date_day.equals(fetched_date_day)) {
                                                                                    int hours = Integer.valueOf(current_time_hrs) - Integer.valueOf(fetched_time_hrs);
                                                                                    if (current_time_hrs.equals(fetched_time_hrs)) {
                                                                                        int minutes = Integer.valueOf(current_time_min) - Integer.valueOf(fetched_time_min);
                                                                                        isSameHour = true;
                                                                                        // In the same hour only the minute fields are
                                                                                        // subtracted: a stored 10:05 against a current 10:20
                                                                                        // is 15, not over a wait of 15, while 10:21 would
                                                                                        // be.
                                                                                        isTimeOver = minutes > Integer.valueOf(time_duration);
                                                                                    } else {
                                                                                        // In a different hour, day, month or year, the whole
                                                                                        // time since the stored start decides. A stored 03:50
                                                                                        // against a current 04:02 is 12 minutes, not over 15.
                                                                                        isTimeOver = isWaitOver;
                                                                                    }
                                                                                } else {
                                                                                    isTimeOver = isWaitOver;
                                                                                }
                                                                            } else {
                                                                                isTimeOver = isWaitOver;
                                                                            }
                                                                        } else {
                                                                            isTimeOver = isWaitOver;
                                                                        }


                                                                        // A reply after the wait works like the first reply
                                                                        // above: delayed send, at most one history record
                                                                        // per start, and new start and end times.
                                                                        if (isTimeOver) {
                                                                            final String contactNumber = incomingNumber;
                                                                            final String finalMessage = message + "\n\n\n" + addMessage;




                                                                            handleStart(contactNumber,finalMessage);


                                                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                                                                            String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

                                                                            if (!isHistoryLogged){
                                                                                String historyId = historyDatabase.push().getKey();
                                                                                HistoryM historyM = new HistoryM(historyId, messageId, user_id, contactNumber, userImage, userName, finalMessage, currentDateandTime, messageType, type);
                                                                                historyDatabase.child(historyId).setValue(historyM);

                                                                                updateContactTime(user_id, messageId, finalMessage, messageType, recipientNumber, userMessageContacts, current_time_stamp, afterDate, isOn, messageForGroup, messageAssignedGroupId);
                                                                                isHistoryLogged=true;
                                                                            }

                                                                            sendGeneral = "no";
                                                                            break;


                                                                        } else if (isSameHour) {
                                                                            sendGeneral = "no";
                                                                            break;
                                                                        }
                                                                    }
                                                                } else {
                                                                    // the message is off: fall back to the general message once the wait time is over
                                                                    int year = Integer.valueOf(current_date_year) - Integer.valueOf(fetched_date_year);
                                                                    // In a different hour, day, month or year, the whole
                                                                    // time since the stored start decides, as above.
                                                                    boolean isWaitOver = minutesBetween(timeDate, current_time_stamp) > Integer.valueOf(time_duration);
                                                                    // Starts false and is set by each branch of the
                                                                    // cascade below.
                                                                    boolean isTimeOver = false;
                                                                    boolean isSameHour = false;
                                                                    if (current_date_year.equals(fetched_date_year)) {
                                                                        int month = Integer.valueOf(current_date_month) - Integer.valueOf(fetched_date_month);
                                                                        if (current_date_month.equals(fetched_date_month)) {
                                                                            int day = Integer.valueOf(current_date_day) - Integer.valueOf(fetched_date_day);
                                                                            if (current_date_day.equals(fetched_date_day)) {
                                                                                int hours = Integer.valueOf(current_time_hrs) - Integer.valueOf(fetched_time_hrs);
                                                                                if (current_time_hrs.equals(fetched_time_hrs)) {
                                                                                    int minutes = Integer.valueOf(current_time_min) - Integer.valueOf(fetched_time_min);
                                                                                    isSameHour = true;
                                                                                    isTimeOver = minutes > Integer.valueOf(time_duration);
                                                                                } else {
                                                                                    isTimeOver = isWaitOver;
                                                                                }
                                                                            } else {
                                                                                isTimeOver = isWaitOver;
                                                                            }
                                                                        } else {
                                                                            isTimeOver = isWaitOver;
                                                                        }
                                                                    } else {
                                                                        isTimeOver = isWaitOver;
                                                                    }

                                                                    // Once the wait is over, the first GENERAL entry in
                                                                    // the list decides: on gives 'yes', off gives 'no'.
                                                                    // With no GENERAL entry sendGeneral keeps its value.
                                                                    // Either way the recipient loop stops.
                                                                    if (isTimeOver) {
                                                                        for (int k = 0; k < userMessageMS.size(); k++) {
                                                                            UserMessageM userMessage = userMessageMS.get(k);
                                                                            if (userMessage.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                                                if (userMessage.isOn()) {
                                                                                    sendGeneral = "yes";
                                                                                } else {
                                                                                    sendGeneral = "no";
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                    // Inside the wait in the same hour, the caller gets
                                                                    // nothing from this message.
                                                                    if (isSameHour) {
                                                                        sendGeneral = "no";
                                                                        break;
                                                                    }
                                                                    if (!hasCountryCode) {
                                                                        break;
                                                                    }
                                                                }

                                                        }
                                                    }
                                                } else {
                                                    // A lone GENERAL message with recipients. The caller
                                                    // is checked against its entries by the raw stored
                                                    // number, and times may move here, but the reply
                                                    // itself goes out after the message loop.
                                                    if (userMessageMS.size() == 1 && userMessageM.getMessageType().equalsIgnoreCase("GENERAL")) {
                                                        if (isSettingOn) {
                                                            if (userMessageM.isOn()) {

                                                                for (int i = 0; i < userMessageContacts.size(); i++) {
                                                                    UserMessageContacts recipient = userMessageContacts.get(i);
                                                                    String recipientNumber = recipient.getMessageUserContactNumber();

                                                                    String contact_number = recipient.getMessageUserContactNumber();
                                                                    String userName = recipient.getMessageUserName();
                                                                    String userImage = recipient.getContactImage();
                                                                    String timeDate = recipient.getStartTime();
                                                                    String endTime = recipient.getEndTime();

                                                                    // The same start-time parsing as in the contact
                                                                    // branch; a malformed stamp throws and ends the
                                                                    // pass.
                                                                    StringTokenizer startDateTimeTokens = new StringTokenizer(timeDate, " ");
                                                                    String fetched_Date = startDateTimeTokens.nextToken();
                                                                    String fetched_Time = startDateTimeTokens.nextToken();

                                                                    StringTokenizer startDateTokens = new StringTokenizer(fetched_Date, "-");
                                                                    String fetched_date_year = startDateTokens.nextToken();
                                                                    String fetched_date_month = startDateTokens.nextToken();
                                                                    String fetched_date_day = startDateTokens.nextToken();

                                                                    StringTokenizer startTimeTokens = new StringTokenizer(fetched_Time, ":");
                                                                    String fetched_time_hrs = startTimeTokens.nextToken();
                                                                    String fetched_time_min = startTimeTokens.nextToken();
                                                                    String fetched_time_sec = startTimeTokens.nextToken();


                                                                    // An exact string match with no normalization, so a
                                                                    // stored '+15551234567' and a caller given as '+1
                                                                    // 555 123 4567' do not match.
                                                                    if (recipientNumber.equals(incomingNumber)) {


                                                                        // First reply to this entry: general reply and a
                                                                        // fresh wait. The plain message without the ad is
                                                                        // passed on, so it is stored unchanged.
                                                                        if (timeDate.equals(initial_time)) {
                                                                            sendGeneral = "yes";
                                                                            updateContactTime(user_id, messageId, message, messageType, recipientNumber, userMessageContacts, current_time_stamp, afterDate, isOn, messageForGroup, messageAssignedGroupId);

                                                                            break;
                                                                        } else {

                                                                            int year = Integer.valueOf(current_date_year) - Integer.valueOf(fetched_date_year);
                                                                            // In a different hour, day, month or year, the whole
                                                                            // time since the stored start decides.
                                                                            boolean isWaitOver = minutesBetween(timeDate, current_time_stamp) > Integer.valueOf(time_duration);
                                                                            if (!current_date_year.equals(fetched_date_year)) {
                                                                                sendGeneral = isWaitOver ? "yes" : "no";
                                                                                break;
                                                                            }
                                                                            int month = Integer.valueOf(current_date_month) - Integer.valueOf(fetched_date_month);
                                                                            if (current_date_month.equals(fetched_date_month)) {
                                                                                int day = Integer.valueOf(current_date_day) - Integer.valueOf(fetched_date_day);
                                                                                if (current_date_day.equals(fetched_date_day)) {
                                                                                    int hours = Integer.valueOf(current_time_hrs) - Integer.valueOf(fetched_time_hrs);
                                                                                    if (current_time_hrs.equals(fetched_time_hrs)) {
                                                                                        // Same hour: only the minute fields decide, and
                                                                                        // either way the search stops here.
                                                                                        int minutes = Integer.valueOf(current_time_min) - Integer.valueOf(fetched_time_min);
                                                                                        if (minutes > Integer.valueOf(time_duration)) {
                                                                                            sendGeneral = "yes";
                                                                                        } else {
                                                                                            sendGeneral = "no";
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                    // Same day, different hour: reply once the full wait
                                                                                    // is over; otherwise later entries are checked and
                                                                                    // sendGeneral keeps its earlier value.
                                                                                    if (isWaitOver) {
                                                                                        sendGeneral = "yes";
                                                                                        break;
                                                                                    }
                                                                                } else if (isWaitOver) {
                                                                                    sendGeneral = "yes";
                                                                                    break;
                                                                                }
                                                                            } else if (isWaitOver) {
                                                                                sendGeneral = "yes";
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // GENERAL message switched off: no general reply.
                                                                sendGeneral = "no";
                                                            }

                                                        } else {
                                                            // Global setting for this event off: no general
                                                            // reply.
                                                            sendGeneral = "no";
                                                        }
                                                    }
                                                }
                                            } else {
                                                // No recipient list: a lone GENERAL message answers
                                                // any caller found in the contacts when both its
                                                // switch and the global setting are on.
                                                if (userMessageMS.size() == 1 && messageType.equalsIgnoreCase("GENERAL")) {
                                                    if (isSettingOn) {
                                                        if (isOn) {
                                                            sendGeneral = "yes";
                                                        } else {
                                                            sendGeneral = "no";
                                                        }
                                                    } else {
                                                        sendGeneral = "no";
                                                    }
                                                    break;
                                                }
                                            }
                                    } else {
                                        // A caller not in the contacts: the current message's
                                        // global setting is checked first, and off stops the
                                        // message loop with no reply.
                                        if (!isSettingOn) {
                                            sendGeneral = "no";
                                            break;
                                        } else {

                                            // Looks for GENERAL entries across the whole list. An
                                            // on entry sets 'yes' and then may be held back by a
                                            // recipient entry, and the search moves on to later
                                            // entries.
                                            for (int k = 0; k < userMessageMS.size(); k++) {
                                                UserMessageM userMessage = userMessageMS.get(k);

                                                String userMessageType = userMessage.getMessageType();


                                                if (userMessageType.equalsIgnoreCase("GENERAL")) {

                                                    if (userMessage.isOn()) {

                                                                // Only a recipient entry with the caller's own number can hold the
                                                                // general reply back or have its times moved. With none, or no
                                                                // recipient list, the general reply goes out.
                                                                sendGeneral = "yes";
                                                                for (int i = 0; userMessageContacts != null && i < userMessageContacts.size(); i++) {
                                                                    UserMessageContacts recipient = userMessageContacts.get(i);
                                                                    String recipientNumber = recipient.getMessageUserContactNumber();
                                                                    // Entries for other numbers are skipped; only an
                                                                    // exact raw match can hold the reply back or move
                                                                    // times.
                                                                    if (!recipientNumber.equals(incomingNumber)) {
                                                                        continue;
                                                                    }

                                                                    String contact_number = recipient.getMessageUserContactNumber();
                                                                    String userName = recipient.getMessageUserName();
                                                                    String userImage = recipient.getContactImage();
                                                                    String timeDate = recipient.getStartTime();
                                                                    String endTime = recipient.getEndTime();

                                                                    StringTokenizer startDateTimeTokens = new StringTokenizer(timeDate, " ");
                                                                    String fetched_Date = startDateTimeTokens.nextToken();
                                                                    String fetched_Time = startDateTimeTokens.nextToken();

                                                                    StringTokenizer startDateTokens = new StringTokenizer(fetched_Date, "-");
                                                                    String fetched_date_year = startDateTokens.nextToken();
                                                                    String fetched_date_month = startDateTokens.nextToken();
                                                                    String fetched_date_day = startDateTokens.nextToken();

                                                                    StringTokenizer startTimeTokens = new StringTokenizer(fetched_Time, ":");
                                                                    String fetched_time_hrs = startTimeTokens.nextToken();
                                                                    String fetched_time_min = startTimeTokens.nextToken();
                                                                    String fetched_time_sec = startTimeTokens.nextToken();





                                                                    if (timeDate.equals(initial_time)) {
                                                                        sendGeneral = "yes";
                                                                        // First reply to this entry: keep 'yes' and start
                                                                        // its wait now.
                                                                        updateContactTime(user_id, messageId, message, messageType, recipientNumber, userMessageContacts, current_time_stamp, afterDate, isOn, messageForGroup, messageAssignedGroupId);

                                                                        break;
                                                                    } else {

                                                                        int year = Integer.valueOf(current_date_year) - Integer.valueOf(fetched_date_year);
                                                                        // Elapsed whole minutes against the wait: a start 20
                                                                        // minutes ago with a wait of 15 is over.
                                                                        boolean isWaitOver = minutesBetween(timeDate, current_time_stamp) > Integer.valueOf(time_duration);
                                                                        if (!current_date_year.equals(fetched_date_year)) {
                                                                            sendGeneral = isWaitOver ? "yes" : "no";
                                                                            break;
                                                                        }
                                                                        int month = Integer.valueOf(current_date_month) - Integer.valueOf(fetched_date_month);
                                                                        if (current_date_month.equals(fetched_date_month)) {
                                                                            int day = Integer.valueOf(current_date_day) - Integer.valueOf(fetched_date_day);
                                                                            if (current_date_day.equals(fetched_date_day)) {
                                                                                int hours = Integer.valueOf(current_time_hrs) - Integer.valueOf(fetched_time_hrs);
                                                                                if (current_time_hrs.equals(fetched_time_hrs)) {
                                                                                    int minutes = Integer.valueOf(current_time_min) - Integer.valueOf(fetched_time_min);
                                                                                    // Same hour: the minute fields decide, 'no' while
                                                                                    // within the wait, and the search of this entry list
                                                                                    // stops.
                                                                                    if (minutes > Integer.valueOf(time_duration)) {
                                                                                        sendGeneral = "yes";
                                                                                    } else {
                                                                                        sendGeneral = "no";
                                                                                    }
                                                                                    break;
                                                                                }
                                                                                if (isWaitOver) {
                                                                                    sendGeneral = "yes";
                                                                                    break;
                                                                                }
                                                                            } else if (isWaitOver) {
                                                                                sendGeneral = "yes";
                                                                                break;
                                                                            }
                                                                        } else if (isWaitOver) {
                                                                            sendGeneral = "yes";
                                                                            break;
                                                                        }
                                                                        // still within the wait time of the caller's entry
                                                                        sendGeneral = "no";
                                                                    }
                                                                }

                                                    } else {
                                                        // A GENERAL entry that is switched off ends this
                                                        // search with 'no'.
                                                        sendGeneral = "no";
                                                        break;
                                                    }

                                                }
                                            }

                                        }
                                    }

                                }

                                    // After all messages, 'yes' sends the GENERAL text; this
                                    // branch writes its history record without the isHistoryLogged
                                    // guard.
                                    if (sendGeneral.equals("yes")) {

                                                // Skipped for '+000000000000', the value each pass
                                                // stores at its end.
                                                if (!incomingNumber.equals("+000000000000")) {
                                                    // The ad suffix is appended to the field itself; a
                                                    // later pass that finds a GENERAL entry loads its
                                                    // text again.
                                                    generalMessage = generalMessage + "\n\n\n" + addMessage;

                                                    // When a per-recipient reply was also scheduled in
                                                    // this pass, it was posted earlier with the same
                                                    // delay. It runs first and sets isSmsSent, so this
                                                    // send is skipped.
                                                    handleStart(incomingNumber,generalMessage);

                                                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                                                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                                                    String historyId = historyDatabase.push().getKey();
                                                    // Logged with the name 'Unknown' and an empty image.
                                                    HistoryM historyM = new HistoryM(historyId, generalmessageId, user_id, incomingNumber, generaluserImage, "Unknown", generalMessage, currentDateandTime, generalmessageType, type);
                                                    historyDatabase.child(historyId).setValue(historyM);

                                                    // Reset so the next pass starts from 'no' unless a
                                                    // message sets it.
                                                    sendGeneral = "no";

                                                }


                                    }

                                // Resetting the caller after the pass means a later start without a
                                // new call sees the placeholder number and not the real caller.
                                // Because of this the same caller is not answered twice.
                                MyApplication.getInstance().setIncomingType("NULL");
                                MyApplication.getInstance().setIncomingCallNumber("+000000000000");

                                }

                        } catch (Exception exception) {
                            // A failure is only printed. A reply already handed to handleStart
                            // still goes out after its delay.
                            exception.printStackTrace();
                        }
                                }

                        // A cancelled read is ignored, so that start sends nothing and leaves the
                        // caller values as they are.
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
    } catch (Exception exception) {
        // Catches failures in the contact scan and in setting up the reads.
        exception.printStackTrace();
    }
        // Returns before either read completes; Firebase delivers the callbacks later on the main
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Guards only the per-recipient history and time update; it is cleared at each start.
     */
    private boolean isHistoryLogged=false;
    /**
     * This sets the new start and end times on the first recipient whose number equals recipientNumber,
     * changing the given list in place. It then overwrites the whole message node. If no recipient
     * matches, the list is written back unchanged.
     */
    public void updateContactTime(String user_id, String messageId, String message, String messageType, String recipientNumber, List<UserMessageContacts> userMessageContacts, String current_time_stamp, String afterTime, boolean isOn, String forGroup, String assignedGroup){
        // Changes the caller's list in place, so the list is written back with the new times in
        // it.
        for (int i = 0; i < userMessageContacts.size(); i++) {
            UserMessageContacts recipient = userMessageContacts.get(i);
            // recipientNumber is the stored, unnormalized number of the matched entry, so this
            // finds that entry. If two entries hold the same string, only the first gets new
            // times.
            if (recipientNumber.equals(recipient.getMessageUserContactNumber())){
                recipient.setStartTime(current_time_stamp);
                recipient.setEndTime(afterTime);
                break;
            }
        }
        // This reference points at messages/<user>/<messageId>, the
        // same node the messages listener read. That listener reads once per start, so this write
        // starts no further pass.
        DatabaseReference reference=FirebaseDatabase.getInstance().getReference("messages").child(user_id).child(messageId);

        String firstMessage="";
        // The ad text appended for the reply is not stored. For example, "Hi\n\n\nAd" is saved as
        // "Hi", and a multi-line message keeps all its lines.
        if (message.endsWith("\n\n\n" + addMessage)){
            // With an empty addMessage for a subscriber, 'Hi\n\n\n' still ends with the suffix
            // '\n\n\n' and is stored as 'Hi'.
            firstMessage = message.substring(0, message.length() - ("\n\n\n" + addMessage).length());
        }
        else {
            firstMessage = message;
        }


        // The rebuilt message keeps isOn, the group fields and the edited list and takes a fresh
        // date from Utils.getCurrentDateTime(); setValue replaces the whole node with this object.
        UserMessageM userMessage = new UserMessageM(user_id, messageId,firstMessage,messageType,isOn,userMessageContacts, Utils.getCurrentDateTime(),forGroup,assignedGroup);
        reference.setValue(userMessage);
    }




    /**
     * Receivers exist only after a first send, so the null checks skip unregistering when nothing
     * was sent.
     */
    @Override
    public void onDestroy() {
        if (sentReceiver != null) unregisterReceiver(sentReceiver);
        if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        super.onDestroy();
    }

    /**
     * Binding is not supported; a bind gets no interface.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Schedules one send five seconds later when ConnectionDetecter reports internet; without a
     * connection nothing is sent and nothing is retried. The runnable checks isSmsSent only when
     * it runs, so the first runnable of a start sends and the rest skip.
     */
    void handleStart(final String number, final String message) {
        System.out.println("send message :::::::::: "+number+" , "+message);
        // A new detector for each call.
        connectionDetecter = new ConnectionDetecter(CallService.this);

        if (connectionDetecter.isInternetConnected()) {
        // new Handler() uses the looper of the calling thread, here the main thread of the
        // Firebase callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(!isSmsSent){
                    // trim removes the trailing newlines left when addMessage is empty, and any
                    // whitespace around the message.
                    sendSMS(number, message.trim());
                }
            }
        }, 5000);
    }

}


    /** Sends the given text to the given number with Android's SmsManager.
     * It also registers receivers for the sent and delivered broadcasts.
     * @param numberToSendTo
     * @param smsMessage
     */
    private void sendSMS(final String numberToSendTo, String smsMessage) {
        SharedPreferences sharedPreferences = getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String phoneNumber = sharedPreferences.getString("USER_MOBILE",null);

            Log.v("phoneNumber", numberToSendTo);
            Log.v("MEssage", smsMessage);

            PendingIntent activityPI = PendingIntent.getActivity(getApplicationContext(),
                    0, new Intent(getApplicationContext(), Object.class), 0);




            // For when the SMS has been sent
            SmsManager sms = SmsManager.getDefault();

            // Filters for the two action names, used only when the receivers are first registered.
            IntentFilter sentFilter = new IntentFilter(SMS_SEND_ACTION);
            IntentFilter deliveryFilter = new IntentFilter(SMS_DELIVERY_ACTION);

            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_SEND_ACTION), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_DELIVERY_ACTION), 0);

            // Each receiver is registered once per service and released in onDestroy.
            if (sentReceiver == null) registerReceiver(sentReceiver = new BroadcastReceiver() {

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

            // For when the SMS has been delivered
            if (deliveryReceiver == null) registerReceiver(deliveryReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case Activity.RESULT_CANCELED:
                            break;
                    }
                }
            }, deliveryFilter);

            // divideMessage splits the text by SMS length limits; its part count decides between a
            // single and a multipart send below.
            ArrayList<String> parts = sms.divideMessage(smsMessage);

            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();

            for (int x = 0; x < parts.size(); x++) {
                sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_SEND_ACTION), 0);
                deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_DELIVERY_ACTION), 0);
                sentIntents.add(sentPI);
                deliveryIntents.add(deliveredPI);
            }

            SmsManager smsManager = SmsManager.getDefault();

            String deviceLanguage = MyApplication.getInstance().getDeviceLanguage();
            // When the device language is "es", or the text does not fit in one SMS, it is split
            // into parts and sent as multipart. Otherwise it goes out as one text.
            if(deviceLanguage.equalsIgnoreCase("es") || parts.size() > 1) {
                ArrayList<String> messages = smsManager.divideMessage(smsMessage);
                smsManager.sendMultipartTextMessage(numberToSendTo, null, messages, null, null);
            }else {
                smsManager.sendTextMessage(numberToSendTo, null, smsMessage, null, null);
            }
            // Set as soon as the text is handed to SmsManager, whatever the radio later reports,
            // so later runnables of the same start skip sending.
            isSmsSent=true;

    }

    /**
     * Formats now in the default time zone as 'yyyy-MM-dd HH:mm:ss' with English digits. A null
     * return would make the tokenizing in the pass throw.
     */
    public static String getCurrentTimeStamp() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            return dateFormat.format(new Date()); // Find todays date
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * This adds the given minutes to the current moment and formats it like getCurrentTimeStamp. A
     * negative value moves the stamp earlier.
     */
    public static String getAfterTime(int minutes) {
        final Calendar calendar=Calendar.getInstance();
        // Calendar.add rolls over hours, days and months, so 50 minutes added at 23:30 gives 00:20
        // of the next day.
        calendar.add(Calendar.MINUTE,minutes*1);


        // Same pattern and locale as getCurrentTimeStamp, so the result can be stored as an end
        // time and parsed by minutesBetween.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Whole minutes from the start stamp to the current stamp, both in getCurrentTimeStamp's form
     * (the seconds are not read), so a wait across an hour, day, month or year boundary is counted
     * in full. CallServiceLocalDB uses it too.
     */
    static long minutesBetween(String startTime, String currentTime) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        // Division truncates toward zero. A start of 10:00:59 and a current 10:15:00 are read as
        // 10:00 and 10:15, which gives 15. A current time before the start gives a negative count,
        // which never exceeds a positive wait.
        return (dateFormat.parse(currentTime).getTime() - dateFormat.parse(startTime).getTime()) / 60000;
    }

    /**
     * Looks up the SIM's upper-cased ISO country code in the CountryCodes array, whose entries
     * hold a code, a comma and an ISO code. It returns the code part of the first match, or empty
     * when none matches; then numbers get only '+' and their last ten digits.
     */
    public String GetCountryZipCode(){
        String CountryID= "";
        String CountryZipCode ="";

        TelephonyManager manager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        CountryID= manager.getSimCountryIso().toUpperCase();
        String[] countryCodes=this.getResources().getStringArray(R.array.CountryCodes);
        for(int i=0;i<countryCodes.length;i++){
            // An entry without a comma makes codeAndIso[1] throw.
            String[] codeAndIso=countryCodes[i].split(",");
            // Only the ISO part is trimmed; the code part is returned exactly as written in the
            // resource.
            if(codeAndIso[1].trim().equals(CountryID.trim())){
                CountryZipCode=codeAndIso[0];
                break;
            }
        }
        return CountryZipCode;
    }
}
