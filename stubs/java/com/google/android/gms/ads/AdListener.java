package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener (the SDK is not served here); every callback is a no-op until
 * overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
