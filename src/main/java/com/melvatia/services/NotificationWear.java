package com.melvatia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Event posted on EventBus for a handled Messenger or Skype notification: its package, reply
 * inputs, wear pages, extras, tag and content intent. The two lists start empty so the service can
 * add to them directly.
 */
public class NotificationWear {

    public String packageName;

    public List<RemoteInput> remoteInputs = new ArrayList<>();

    public List<Notification> pages = new ArrayList<>();

    public Bundle bundle;

    public String tag;

    public PendingIntent pendingIntent;
}
