/*
 * Static logging gate: while enabled is false, every call returns without output.
 */
package com.veltazo.lib.utils;

import android.text.TextUtils;

/**
 * Log wrapper; silent unless enabled, like the ad library's AdLog.
 */
public class Log {

    private static boolean enabled = false;

    public static void i(String tag, String msg) {
        if (enabled) {
            // A null or empty message is logged as a single space.
            android.util.Log.i(tag, TextUtils.isEmpty(msg) ? " " : msg);
        }
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            android.util.Log.d(tag, TextUtils.isEmpty(msg) ? " " : msg);
        }
    }

    public static void printException(Throwable e) {
        if (enabled && e != null) {
            e.printStackTrace();
        }
    }
}
