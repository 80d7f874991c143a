/*
 * Reads the active network through ConnectivityManager; both methods treat a missing service, no
 * active network or an unconnected one as offline.
 */
package com.veltazo.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

public class NetUtil {

    @Nullable
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and getActiveNetworkInfo is null when there is no
        // default network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile", "other", or "none" when offline.
     */
    public static String getNetType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is still connecting counts as none, matching isNetConnected.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            // Ethernet, Bluetooth and all other types report other.
            default:
                return "other";
        }
    }
}
