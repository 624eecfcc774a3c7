package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree of values for the
 * whole process, shared by every reference. Nodes are maps sorted by key (as Firebase orders
 * them), lists stay lists, scalars are String, Boolean, Long or Double; an empty node is no node.
 * The tree is never changed in place: a write builds new maps along its path, so a snapshot is
 * simply the value that was there. Listeners are told on the main thread, never inside the write.
 * A new tree is started whenever the Android Application object differs from the last one seen,
 * so each new Application (each Robolectric test) starts from an empty database.
 */
public class FirebaseDatabase {

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;
    private static Object instanceApplication;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        Object application = currentApplication();
        if (instance == null || application != instanceApplication) {
            instance = new FirebaseDatabase();
            instanceApplication = application;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<String>()).child(path);
    }

    /** Replaces the value at path (null deletes it) and queues an event for every value
     * listener whose data this changed. */
    synchronized void write(List<String> path, Object value) {
        Object old = root;
        root = with(root, path, 0, value);
        for (Registration r : registrations) {
            Object after = at(root, r.path);
            if (!r.single && !Objects.equals(at(old, r.path), after)) deliver(r, after);
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration r = new Registration(path, listener, single);
        registrations.add(r);
        deliver(r, at(root, path));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.path.equals(path)) remove(r);
        }
    }

    private synchronized void remove(Registration r) {
        r.active = false;
        registrations.remove(r);
    }

    private void deliver(final Registration r, final Object value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!r.active) return;
                if (r.single) remove(r);
                r.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int k = 0; k < list.size(); k++) if (list.get(k) != null) copy.put(String.valueOf(k), list.get(k));
        }
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    private static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (node instanceof Map) node = ((Map<?, ?>) node).get(key);
            else if (node instanceof List && asInt(key) != null && asInt(key) >= 0 && asInt(key) < ((List<?>) node).size())
                node = ((List<?>) node).get(asInt(key));
            else return null;
        }
        return node;
    }

    private static Integer asInt(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The running Application, looked up through the framework's hidden ActivityThread. */
    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean single;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }
}
