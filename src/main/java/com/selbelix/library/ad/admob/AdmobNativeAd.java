/*
 * Loads an AdMob native content ad and exposes its text and images through the public BaseNativeAd
 * fields for the app to render. Each load clears the previous ad and its bitmaps and builds a new
 * AdLoader. The content callback copies the headline, body, call to action and image URLs, then
 * starts background bitmap downloads that fill icon and coverImage later. The general ad listener
 * reports lifecycle events and clears the loading flag. show() is not used for display; the ad
 * appears when the app passes a NativeContentAdView to registerView, and isReady turns true once
 * the content callback has stored an ad.
 */
package com.selbelix.library.ad.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseNativeAd;

import org.json.JSONObject;

public class AdmobNativeAd extends BaseNativeAd {

    private NativeContentAd contentAd;
    private String adUnitId;
    private AdLoader adLoader;
    private AdLoader.Builder adLoaderBuilder;
    /**
     * Written from SDK callbacks and read by isLoading; volatile makes each write visible to other
     * threads.
     */
    private volatile boolean loading = false;

    public AdmobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Resets the bitmaps and the stored ad first, so isReady is false and the previous ad's images
     * cannot appear beside new text while the request runs.
     */
    private void createLoader() {
        icon = null;
        coverImage = null;
        contentAd = null;

        adLoaderBuilder = new AdLoader.Builder(context, adUnitId);

        adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                AdmobNativeAd.this.contentAd = contentAd;
                title = contentAd.getHeadline().toString();
                body = contentAd.getBody().toString();
                if (contentAd.getLogo() != null) {
                    // The ad's logo supplies the icon URL; iconUrl is null when the ad has no
                    // logo.
                    iconUrl = contentAd.getLogo().getUri().toString();
                } else {
                    iconUrl = null;
                }
                if (contentAd.getImages() != null && contentAd.getImages().size() > 0) {
                    // Only the first image is used as the cover; with no images, coverImageUrl is
                    // null and no download starts.
                    coverImageUrl = contentAd.getImages().get(0).getUri().toString();
                } else {
                    coverImageUrl = null;
                }

                if (iconUrl != null) {
                    ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The bitmap is kept only if the URL still matches, so a download that
                            // finishes after a newer ad has replaced iconUrl cannot attach an old
                            // image.
                            if (TextUtils.equals(imageUri, iconUrl)) icon = loadedImage;
                        }
                    });
                }

                if (coverImageUrl != null) {
                    ImageLoader.getInstance().loadImage(coverImageUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The same stale-download guard as for the icon, applied to the cover
                            // image.
                            if (TextUtils.equals(imageUri, coverImageUrl)) coverImage = loadedImage;
                        }
                    });
                }
                // The rating is fixed at 0 for these ads, overriding the base default of 1.
                starRating = 0;
                callToAction = contentAd.getCallToAction().toString();
            }
        });
        // Video in the ad starts with sound on instead of muted.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        adLoaderBuilder.withNativeAdOptions(adOptions);
        adLoader = adLoaderBuilder.withAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing also clears the loading flag, so isLoading reads false after any
                // lifecycle callback other than onAdOpened.
                loading = false;
                reportClose(AdmobNativeAd.this);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                // No retry happens on failure; a new load call is needed.
                reportLoadError(AdmobNativeAd.this, errorCode, "admob_native_error");
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the application counts as the click for both the report and the
                // listener.
                loading = false;
                reportClick(AdmobNativeAd.this);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdOpened() {
                // 显示
                reportShow(AdmobNativeAd.this);
            }

            @Override
            public void onAdLoaded() {
                loading = false;
                reportLoaded(AdmobNativeAd.this);
                // Bitmap downloads may still be running when this fires, so icon and coverImage
                // can be null at this point even though the URLs are set.
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }).build();
    }

    @Override
    public void registerView(View view) {
        // Views of any other type are ignored and the ad stays unbound.
        if (view instanceof NativeContentAdView) {
            NativeContentAdView adView = (NativeContentAdView) view;
            adView.setNativeAd(contentAd);
        }
    }

    @Override
    public void unregisterView() {
        // Dropping contentAd makes isReady false until the next load stores a new ad.
        icon = null;
        coverImage = null;
        contentAd = null;
    }

    public void loadAd() {
        try {
            // When the limit check refuses, no request is made and the loading flag keeps its
            // previous value.
            if (canShow(context, this)) {
                loading = true;
                // A new loader is built for every request, and building it also clears the
                // previous ad's data.
                createLoader();
                AdRequest.Builder builder = new AdRequest.Builder();
                if (testMode) {
                    builder.addTestDevice("124CE1BFCF93B1D59F000AF6086E92EF");
                    builder.addTestDevice("ADE60C968ADEDAFBA83B22480DBE8285");
                    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                }
                adLoader.loadAd(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public String getPlatform() {
        return "native_admob";
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void load() {
        loadAd();
    }

    @Override
    public boolean show() {
        // Native ads are displayed by the app through registerView, so this method always returns
        // false.
        return false;
    }

    @Override
    public boolean isReady() {
        // adLoader is set only by the first load, so isReady stays false before any load.
        return adLoader != null && contentAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public JSONObject getAdConfig() {
        return AdManager.getAdLimitConfig(this);
    }

}
