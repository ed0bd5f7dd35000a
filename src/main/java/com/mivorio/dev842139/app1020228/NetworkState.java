package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection. AudioCacheService gives it the application context when it is
 * created; before that there is no connection to report.
 */
public final class NetworkState {
    private static Context appContext;

    static void init(Context context) {
        // The application context is kept rather than the caller, so the static field holds on to
        // no service or screen.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before init() there is no context, so both checks report no connection.
        if (appContext == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A Wi-Fi network that is still connecting counts as not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
