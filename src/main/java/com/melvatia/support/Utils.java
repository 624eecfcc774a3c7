/*
 * Static helpers for UI and device checks: a single shared progress loader, hiding the soft
 * keyboard, asking for runtime permissions, checking from a background thread whether the app is
 * in the foreground, checking network type, and stamping the current time. The loader helpers work
 * as a pair with the canDrawLoader flag on MyApplication, so show and hide must both go through
 * this class to keep the flag in step with what is on screen. checkPermission sends its result
 * back to the calling activity under a fixed request code.
 */
package com.melvatia.support;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.melvatia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Passed to requestPermissions, so the activity's onRequestPermissionsResult receives 123 for
     * both request paths in checkPermission.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    /**
     * One static loader for the whole app; each successful show replaces it, so hide only
     * dismisses the loader created last.
     */
    private static ACProgressFlower dialog;

    /**
     * Exceptions thrown here are printed and not rethrown.
     */
    public static void hideTransparentProgressDialog() {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
                // Resetting the flag only after a real dismiss keeps it false while a loader is
                // still showing.
                MyApplication.getInstance().setCanDrawLoader(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows only when the flag is true. Two calls in a row show one loader: the first sets the
     * flag false and the second is skipped until hideTransparentProgressDialog runs.
     */
    public static void showTransparentDialog(Activity activity) {
        if (MyApplication.getInstance().isCanDrawLoader()) {
            dialog = new ACProgressFlower.Builder(activity)
                    .direction(100)
                    .themeColor(Color.WHITE)
                    .fadeColor(Color.DKGRAY).build();
            dialog.show();
            MyApplication.getInstance().setCanDrawLoader(false);
        }

    }


    /**
     * Any error is caught and printed, so callers never see an exception from this method.
     */
    public static void hideKeyboard(Activity activity) {
        try {

            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = activity.getCurrentFocus();
            // With no focused view, a new View stands in so getWindowToken is not called on null.
            if (currentFocusedView == null) {
                currentFocusedView = new View(activity);
            }
            if (inputManager != null) {
                // Flags 0 hides the keyboard whether it was opened explicitly or implicitly.
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Hide Keyboard Error: " + e.getMessage());
        }
    }

    /**
     * Acts only on Android M and above, where permissions are granted at runtime. The whole array
     * is requested when any of its permissions is missing. The context must be an Activity or the
     * casts throw. The result comes back to that activity with request code 123.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void checkPermission(final Context context) {
        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Only the contacts permission decides whether the explanation is shown first,
                // even when another permission in the list is the missing one.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_CONTACTS)) {
                    // The dialog is cancelable; dismissing it without the positive button sends no
                    // request.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle(context.getString(R.string.permission_necessary));
                    alertBuilder.setMessage(context.getString(R.string.external_storage_permission));
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {
                    // No explanation is needed, so the request goes out at once with the same
                    // array and code as the dialog path.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * Run with execute(context) and read the result in onPostExecute or via get(); the check runs
     * off the main thread.
     */
    public static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            // Uses the application context so the task holds no reference to an activity while it
            // runs.
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
            if (activityManager != null) {
                appProcesses = activityManager.getRunningAppProcesses();
            }
            // No process list, from either a missing service or a null result, counts as not in
            // the foreground.
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Matches by process name equal to the package name, so only the app's default
                // process counts, and only when its importance is exactly foreground.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Only connected Wi-Fi and mobile networks count; any other active type yields false. A null
     * context also yields false.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        if (mContext != null) {
            ConnectivityManager conMngr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMngr.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() &&
                    (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        return false;
    }

    /**
     * Pattern is day-month-year with a 24-hour clock and milliseconds. Because the day comes
     * first, the strings do not sort chronologically. A new formatter is created per call because
     * SimpleDateFormat is not thread-safe.
     */
    public static String getCurrentDateTime() {
        // Locale.ENGLISH keeps the digits and separators fixed whatever the device's locale is.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        return dateTimeFormat.format(Calendar.getInstance().getTime());
    }
}
