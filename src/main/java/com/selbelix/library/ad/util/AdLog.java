/*
 * Static wrappers that write to Android's log only while the enabled flag is true. The flag starts
 * false.
 */
package com.selbelix.library.ad.util;

import android.text.TextUtils;
import android.util.Log;

public class AdLog {
    private static boolean enabled = false;

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            // A null or empty message is replaced with a single space, so Log never receives a
            // null or empty message.
            Log.d(tag, TextUtils.isEmpty(msg) ? " " : msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (enabled) {
            Log.i(tag, TextUtils.isEmpty(msg) ? " " : msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (enabled) {
            Log.e(tag, TextUtils.isEmpty(msg) ? " " : msg);
        }
    }

    public static void logException(Exception e) {
        if (enabled && e != null) {
            e.printStackTrace();
        }
    }
}
