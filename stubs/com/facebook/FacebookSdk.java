package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk, whose services talk only to Facebook's servers.
 * There is nothing to set up.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
