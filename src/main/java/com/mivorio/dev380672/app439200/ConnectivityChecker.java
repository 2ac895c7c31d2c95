/*
 * Holds a ConnectivityManager taken from the application context by init and asks it for the
 * active network; until init has run, isAvailable answers false.
 */
package com.mivorio.dev380672.app439200;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, as Android reports it.
 */
final class ConnectivityChecker {

    private static ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        // A null active network means no connection at all.
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
