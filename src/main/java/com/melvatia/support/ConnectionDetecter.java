package com.melvatia.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports whether the active network, of any type, is connected. Returns false when the
 * connectivity service is unavailable, and never throws for that case.
 */
public class ConnectionDetecter {

    private Context context;

    public ConnectionDetecter(Context context) {
        this.context = context;
    }

    public boolean isInternetConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // An active network of any type counts once it is connected
            if (info != null && info.isConnected()) {
                isConnected = true;
            }
        }
        return isConnected;
    }


}
