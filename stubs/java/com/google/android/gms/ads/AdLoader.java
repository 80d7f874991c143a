package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AdMob's AdLoader (the SDK is not served here): each load delivers one placeholder
 * content ad to the content listener, then reports onAdLoaded.
 */
public class AdLoader {
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    /**
     * Every load succeeds here without a request, delivering one placeholder content ad and then
     * onAdLoaded on the main looper; AdMob may call onAdFailedToLoad instead, and the ad unit id
     * and native ad options given to the builder change nothing here.
     */
    public void loadAd(AdRequest request) {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (contentListener != null) contentListener.onContentAdLoaded(new PlaceholderContentAd());
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static class PlaceholderContentAd extends NativeContentAd {
        @Override
        public CharSequence getHeadline() {
            return StandInAd.TITLE;
        }

        @Override
        public List<NativeAd.Image> getImages() {
            NativeAd.Image image = image("admob_cover");
            return image == null ? Collections.<NativeAd.Image>emptyList() : Collections.singletonList(image);
        }

        @Override
        public CharSequence getBody() {
            return StandInAd.BODY;
        }

        @Override
        public NativeAd.Image getLogo() {
            return image("admob_icon");
        }

        @Override
        public CharSequence getCallToAction() {
            return StandInAd.ACTION;
        }

        private static NativeAd.Image image(String name) {
            final String url = StandInAd.imageUrl(name);
            return url == null ? null : new NativeAd.Image() {
                @Override
                public Uri getUri() {
                    return Uri.parse(url);
                }
            };
        }
    }
}
