package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AdMob's MobileAds (the SDK is not served here); a(context, appId) initializes,
 * which here only logs the app id.
 */
public class g {
    public static void a(Context context, String appId) {
        Log.i("StandInAds", "MobileAds initialized with " + appId);
    }
}
