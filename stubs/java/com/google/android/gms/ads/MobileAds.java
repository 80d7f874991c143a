package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AdMob's MobileAds (the SDK is not served here); initialize only logs the app
 * id.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("StandInAds", "MobileAds initialized with " + appId);
    }
}
