package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Stand-in for AdMob's NativeContentAd (the SDK is not served here): b() headline, c() images,
 * d() body, e() logo, f() call to action.
 */
public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence b();

    public abstract List<NativeAd.Image> c();

    public abstract CharSequence d();

    public abstract NativeAd.Image e();

    public abstract CharSequence f();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd contentAd);
    }
}
