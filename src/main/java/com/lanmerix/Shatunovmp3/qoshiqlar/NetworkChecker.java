/*
 * Answers whether the device's active network is connected, through a static context that must be
 * set before isConnected is first called.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection
 */
final class NetworkChecker {
    // The application's context, handed over by AudioCacheService.onCreate
    static Context context;

    static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Having no active network at all yields null here, which counts as disconnected.
        return network != null && network.isConnected();
    }
}
