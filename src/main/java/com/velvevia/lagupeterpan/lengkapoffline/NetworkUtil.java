/*
 * Keeps the application Context in a static field so that isConnected can reach the connectivity
 * service without a Context argument.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The application hands it its Context once at
 * start.
 */
public final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Needs init to have run first; a missing ConnectivityManager or no active network both give
     * false.
     */
    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
