package com.google.android.gms.ads.formats;

import android.net.Uri;

/**
 * Stand-in for AdMob's NativeAd (the SDK is not served here).
 */
public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
