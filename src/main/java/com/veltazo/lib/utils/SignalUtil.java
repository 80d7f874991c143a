/*
 * Static device and file helpers that never throw to callers: each catches its failures, logs them
 * through Log, and returns null, false or an empty result.
 */
package com.veltazo.lib.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignalUtil {

    /**
     * True when any tunnel interface (tun or ppp) is up, whichever app opened it.
     */
    public static boolean hasVpnConnected() {
        try {
            // Any failure, including a null interface list that Collections.list cannot take, ends
            // in the catch and gives false.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                // Matches names such as tun0 or ppp0, and only while the interface is up.
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.printException(e);
        }
        return false;
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return FileUtil.readStream(in);
        } catch (Exception e) {
            Log.printException(e);
            return null;
        }
    }

    /**
     * Replaces the file's content; a null content writes an empty file.
     */
    public static void writeFile(String path, String content) {
        // FileOutputStream truncates an existing file and creates a missing one, but not missing
        // parent folders; a failed write is only logged.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write((content == null ? "" : content).getBytes("UTF-8"));
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    /**
     * Decodes a Play referrer such as "utm_source%3Dshare%26uid%3D12" into its key/value pairs;
     * null when it holds no pair.
     */
    public static Map<String, String> getReferrerMap(String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        try {
            // Trace: utm_source%3Dshare%26uid%3D12 decodes to utm_source=share&uid=12, which
            // splits into utm_source=share and uid=12.
            for (String pair : URLDecoder.decode(referrer, "UTF-8").split("&")) {
                int index = pair.indexOf('=');
                // index > 0 skips pieces with no '=' or an empty key; a repeated key keeps its
                // last value.
                if (index > 0) {
                    map.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        } catch (Exception e) {
            // A malformed % escape throws from decode and leaves the map empty, hence null.
            Log.printException(e);
        }
        return map.isEmpty() ? null : map;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random positive id.
     */
    public static long generateUniqueId() {
        // Clearing the sign bit keeps the result within 0 to Long.MAX_VALUE.
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            // getPackageInfo throws for a package that is not installed, so any exception means
            // not installed.
            return false;
        }
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to nearest; e.g. 10 dp at density 2.75
        // is 27.5, giving 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
