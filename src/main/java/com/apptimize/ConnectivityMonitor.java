/*
 * Reads the active network from the system ConnectivityManager on every call. Any case where the
 * state can't be read counts as online, so requests still go out.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has no network, so that requests are not tried then. */
class ConnectivityMonitor {
    private final Context context;

    ConnectivityMonitor(Context context) {
        this.context = context;
    }

    boolean isOffline() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service: treated as online, so requests are not blocked.
        if (manager == null) {
            return false;
        }
        try {
            final NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as offline.
            return info == null || !info.isConnected();
        } catch (SecurityException e) {
            // without the network-state permission the state is unknown: try the request
            return false;
        }
    }
}
