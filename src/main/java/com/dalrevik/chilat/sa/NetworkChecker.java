/*
 * Static helpers over ConnectivityManager; init must run first, for example when the app starts,
 * because both checks read the stored context.
 */
package com.dalrevik.chilat.sa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Tells whether the device is online and whether the app may use the network. init() hands it the
 * application context; before that both checks give false.
 */
class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Keeping the application context instead of the caller's avoids holding on to an
        // Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    static boolean isConnected() {
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when connected and the user has not restricted the app's background data (Android 7 on).
     */
    static boolean isAllowed() {
        if (!isConnected())
            return false;
        // Below Android 7 the restriction check does not exist, so any connection is enough;
        // getConnectivityManager cannot be null here because isConnected has just found one.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || getConnectivityManager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private static ConnectivityManager getConnectivityManager() {
        // Read once into a local so that the null check and the use see the same value.
        Context context = appContext;
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
