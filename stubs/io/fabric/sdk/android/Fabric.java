package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which started crash reporting. No report is sent anywhere, so there is
 * nothing to start.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
