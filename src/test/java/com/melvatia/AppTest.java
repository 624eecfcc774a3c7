package com.melvatia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBilling;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melvatia.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the tests share: the phone's state (permissions, contacts, the Play Store) and waiting. */
public final class AppTest {

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /** What Home asks for besides (Utils.checkPermission). */
    public static final String[] HOME_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private AppTest() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The Play Store of the phone, answering as given (it plays the part of com.android.vending), and the app
     * installed from it signed, as every installed app is (HomeActivity logs its key hash; Robolectric leaves none).
     */
    public static void playStore(IInAppBillingService.Stub playStore) {
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayStoreBilling.class.getName()), playStore);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    /** The usual phone: permissions granted, the Play Store stand-in (unpaid). */
    public static void phone() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        shadowOf(app()).grantPermissions(HOME_PERMISSIONS);
        playStore(new PlayStoreBilling());
    }

    /** Grants this app notification access, as the user does in the listener settings. */
    public static void notificationAccess() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "com.melvatia/com.melvatia.services.NLServiceClassNew97");
    }

    /** Puts the phone in a time zone where its clock now reads about hour:minute (real seconds). */
    public static void clockAt(int hour, int minute) {
        long nowMinute = System.currentTimeMillis() / 60_000 % 1440;
        long offset = Math.floorMod(hour * 60 + minute - nowMinute, 1440L);
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset > 720 ? offset - 1440 : offset) * 60_000), "Test"));
    }

    /** HomeActivity as the app opens it, with what it posted run. */
    public static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Opens the screen the activity started, from the intent it started it with. */
    public static <T extends Activity> T openStarted(Activity from, Class<T> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** The row at the position, once the list has been laid out on the screen. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the view with that id in the row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the database holds at the path, read as the app reads it. */
    private static DataSnapshot snapshot(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** The value stored at the path, as the type (null if nothing is stored there). */
    public static <T> T value(String path, Class<T> type) {
        return snapshot(path).getValue(type);
    }

    /** The children stored under the path, as the type, in key order. */
    public static <T> List<T> read(String path, Class<T> type) {
        List<T> children = new ArrayList<>();
        for (DataSnapshot child : snapshot(path).getChildren()) {
            children.add(child.getValue(type));
        }
        return children;
    }

    /** Waits for the activity to start the given screen (for a result or not) and returns that intent. */
    public static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadow.getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
    }

    /** A user who signed in earlier, with call, text and Messenger/Skype replies switched on. */
    public static void signedIn(String userId, String mobile) {
        prefs().edit().putString("USER_ID", userId).putString("USER_MOBILE", mobile)
                .putBoolean("IS_VERIFICATION_COMPLETE", true)
                .putBoolean("IS_SETTINGS_CALL_ON", true).putBoolean("IS_SETTINGS_TEXT_ON", true)
                .putBoolean("IS_SETTINGS_FB_ON", true).putString("TIME_DURATION", "15")
                .putString("INITIAL_TIME", "1970-01-01 01:01:01").commit();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread's clock. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (in real time) for work the app does on a thread of its own, running the main thread meanwhile. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    /** The verification code last "sent" by SMS to the number, read from the log as the user reads the SMS. */
    public static String smsCode(String number) {
        String code = null;
        Pattern sms = Pattern.compile("SMS to " + Pattern.quote(number) + ": your verification code is (\\d{6})");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher m = sms.matcher(item.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** The phone's contacts: pairs of name and number. */
    public static void contacts(String... nameNumber) {
        Contacts.rows.clear();
        for (int i = 0; i < nameNumber.length; i += 2) {
            Contacts.rows.add(new Object[]{i / 2 + 1, nameNumber[i], nameNumber[i + 1], null});
        }
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts provider, with the columns the app reads. */
    public static class Contacts extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
