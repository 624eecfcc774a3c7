package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics, the crash-report service, as the Kit handed to Fabric.with. It
 * reports nothing.
 */
public class Crashlytics extends Kit {
}
