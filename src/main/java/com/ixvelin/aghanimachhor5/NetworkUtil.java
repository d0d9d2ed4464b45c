package com.ixvelin.aghanimachhor5;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Callers have no Context at hand, so the system is asked through the running application.
     */
    public static boolean isAvailable() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
