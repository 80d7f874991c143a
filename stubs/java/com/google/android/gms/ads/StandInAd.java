package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared by the AdMob stand-ins (the SDK is not served here): the placeholder ad they deliver, and
 * delivery on the main looper as the SDK does. Images come from the stand-in server named by the
 * system property stubs.server.url; without it the ad has no image.
 */
public final class StandInAd {
    public static final String TITLE = "Placeholder ad";
    public static final String BODY = "An ad from the ad network stand-in";
    public static final String ACTION = "Open";

    public static String imageUrl(String name) {
        String base = System.getProperty("stubs.server.url");
        return base == null ? null : base + "img/" + name + ".png";
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
