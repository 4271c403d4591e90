/*
 * Static helper that cannot be instantiated: isOnline asks the connectivity service through the
 * shared context and returns true only for an active network that is connected.
 */
package com.albetro.Hi1Music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, as the system's connectivity service reports it.
 */
final class NetworkChecker {

    /**
     * The application context, set by AudioCacheService when it is created. Without it the device
     * counts as offline.
     */
    static Context context;

    private NetworkChecker() {
    }

    static boolean isOnline() {
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is still connecting or has disconnected counts as offline, as does having
        // no active network at all.
        return network != null && network.isConnected();
    }
}
