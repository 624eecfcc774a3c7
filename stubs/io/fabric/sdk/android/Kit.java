package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: a service that Fabric.with starts, such as Crashlytics.
 */
public abstract class Kit {
}
