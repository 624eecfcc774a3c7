/*
 * Checks that MyFirebaseMessagingService turns an incoming FCM message into notification id 1
 * titled "My FireBase Auth", and that tapping it starts LoginActivity. The service runs through
 * Robolectric's service controller with a one-extra MESSAGING_EVENT intent. The tap's intent is
 * then used to build LoginActivity, whose etNumber field proves its layout loaded.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.melvatia.activity.LoginActivity;
import com.melvatia.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message shows notification 1, whose tap opens LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushShowsANotificationThatOpensLogin() throws Exception {
        AppTest.phone();
        // startCommand(0, 1) passes flags 0 and start id 1, delivering the intent as one incoming
        // message.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("k", "v")).create().startCommand(0, 1);

        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
        assertNotNull("notification 1 shown", shown);
        assertEquals("My FireBase Auth", shadowOf(shown).getContentTitle().toString());

        // Sending the content intent stands in for the user's tap; the activity it starts is
        // recorded on the application's shadow.
        shown.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        // setup() runs the activity through create, start and resume with the tapped intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        assertNotNull(login.findViewById(R.id.etNumber));
    }
}
