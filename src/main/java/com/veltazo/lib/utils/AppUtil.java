/*
 * Static helpers that read package, locale and build values and fire outgoing view intents; each
 * catches its own failures, logs them through Log, and returns a fallback instead of throwing.
 */
package com.veltazo.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Static facts about the app and the device, and the intents that leave the app.
 */
public class AppUtil {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra package data; a lookup failure falls through to null,
            // which every caller below turns into a default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.printException(e);
            return null;
        }
    }

    /**
     * 0 when the package info cannot be read.
     */
    public static int getIntVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionCode(Context context) {
        return String.valueOf(getIntVersionCode(context));
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName can be absent from the manifest, so it is checked separately from a missing
        // PackageInfo.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * ISO-2 country of the device locale, upper case, e.g. "US".
     */
    public static String getLocalCountry() {
        // Upper-casing under Locale.US keeps the result independent of the device's own case
        // rules.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getSdkVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Opens a link, such as a house ad's click URL, in whatever app handles it.
     */
    public static void openPlaystore(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when context is not an Activity; starting an activity from another context
            // without it fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app handles the URL this throws; the error is only logged, so the call then
            // does nothing.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    /**
     * Opens a store page, in the Play Store app when it is installed, otherwise in any viewer.
     */
    public static void openSignalPlaystore(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (SignalUtil.isAppInstalled(context, "com.android.vending")) {
            // Pins the intent to the Play Store app; if that app cannot handle it, the catch
            // retries through openPlaystore without the pin.
            intent.setPackage("com.android.vending");
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openPlaystore(context, url);
        }
    }

    /**
     * Closes the notification shade; needs the EXPAND_STATUS_BAR permission.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBar = context.getSystemService("statusbar");
            // Method names differ by release: collapsePanels from API 17, collapse before it; a
            // missing service or method lands in the catch.
            Method collapse = statusBar.getClass().getMethod(getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse");
            collapse.invoke(statusBar);
        } catch (Throwable e) {
            Log.printException(e);
        }
    }
}
