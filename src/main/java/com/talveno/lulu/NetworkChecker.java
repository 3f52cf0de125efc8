package com.talveno.lulu;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /** Asks through the running application, for callers that hold no context. */
    static boolean isConnected() {
        return isConnected(ActivityThread.currentApplication());
    }

    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager, or no active network, counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }
}
