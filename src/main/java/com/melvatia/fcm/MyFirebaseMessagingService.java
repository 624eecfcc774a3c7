/*
 * Posts a high-priority system notification for each Firebase Cloud Messaging message that reaches
 * onMessageReceived. The message is kept in a field and its data is logged. The notification's
 * title and text are fixed strings, not taken from the message. Tapping the notification opens
 * LoginActivity and dismisses the notification.
 */
package com.melvatia.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvatia.R;
import com.melvatia.activity.LoginActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Holds the most recently delivered message; each new delivery overwrites it.
     */
    RemoteMessage remoteMessage;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        this.remoteMessage = remoteMessage;
        sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage remoteMessage) {

        // Only the data payload is logged, as its map's string form.
        Log.e("remoteMessage", remoteMessage.getData().toString());

        // Sets the big view "big text" style and supplies the
        // text that will be displayed in the detail area of the
        // expanded notification.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Test Notification");
        bigTextStyle.bigText("My FireBase Auth");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                .setContentTitle("My FireBase Auth")
                .setColor(Color.parseColor("#E91C21"))
                .setCategory("msg")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setStyle(bigTextStyle);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are refreshed each time.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder.setAutoCancel(true);

        if (notificationManager != null) {
            // The fixed id 1 makes each new notification replace the one still shown, so they
            // never stack. Nothing is posted if the notification service is unavailable.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

}
