package com.melvatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.melvatia.support.MyApplication;

/**
 * Receives the system's incoming-call and SMS-received broadcasts. It stores the caller's number
 * and the kind of event ("CALL" or "MESSAGE") in MyApplication, where CallService reads them, and
 * then starts CallService, which sends the reply.
 */
public class IncomingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = null;
        String type = null;
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            // Only a ringing phone counts. The broadcast without the number is passed over.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                type = "CALL";
            }
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages != null && messages.length > 0) {
                number = messages[0].getOriginatingAddress();
                type = "MESSAGE";
            }
        }
        if (number == null) {
            return;
        }
        MyApplication.getInstance().setIncomingCallNumber(number);
        MyApplication.getInstance().setIncomingType(type);
        context.startService(new Intent(context, CallService.class));
    }
}
