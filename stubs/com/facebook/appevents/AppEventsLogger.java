package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (app-activation events for Facebook's
 * servers). Nothing is sent anywhere.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
