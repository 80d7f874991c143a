/*
 * Unlike AdMob's NativeContentAd, this stub has no getAdvertiser method.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Stand-in for AdMob's NativeContentAd (the SDK is not served here).
 */
public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract List<NativeAd.Image> getImages();

    public abstract CharSequence getBody();

    public abstract NativeAd.Image getLogo();

    public abstract CharSequence getCallToAction();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd contentAd);
    }
}
