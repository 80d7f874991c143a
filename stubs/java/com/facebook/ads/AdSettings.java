package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSettings (the SDK is not served here).
 */
public class AdSettings {
    /**
     * Empty here; the SDK adds the hash so that device is served test ads.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
