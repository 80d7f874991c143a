/*
 * Loads a Facebook native ad, copies its text and image URLs into the BaseNativeAd fields, and
 * downloads the bitmaps in the background. Each loadAd call detaches the previous NativeAd's view
 * and listener and creates a new NativeAd with the shared listener. It sends a request only when
 * the Facebook app is present and the show-limit check passes. On success the listener fills the
 * fields through bindAdData before telling the app. The display is counted when the app binds a
 * view through registerView, since show() is not used for native ads.
 */
package com.selbelix.library.ad.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.util.AdUtils;

import org.json.JSONObject;

public class FacebookNativeAd extends BaseNativeAd {

    private NativeAd nativeAd;
    private String placeId;
    /**
     * Written from SDK callbacks and read by isLoading; volatile makes each write visible to other
     * threads.
     */
    private volatile boolean loading = false;
    /**
     * One listener instance serves every NativeAd this wrapper creates; loadAd detaches the old ad
     * from it so the old ad's callbacks stop.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onError(Ad ad, AdError error) {
            reportLoadError(FacebookNativeAd.this, error.getErrorCode(), error.getErrorMessage());
            // No retry happens on error; the caller has to call load again.
            loading = false;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try {
                reportLoaded(FacebookNativeAd.this);
                loading = false;
                // Bitmaps are cleared before binding, so the previous ad's images never appear
                // beside the new text.
                icon = null;
                coverImage = null;
                // If binding throws, the catch below swallows the exception and the app is not
                // notified of the load.
                bindAdData();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookNativeAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };
    /**
     * Re-evaluated on every createNativeAd call, unlike the interstitial, which checks only at
     * construction.
     */
    private boolean available;

    public FacebookNativeAd(Context context, String placementId) {
        this.context = context;
        this.placeId = placementId;
    }

    private void createNativeAd() {
        icon = null;
        coverImage = null;
        // Test devices are registered in the static AdSettings each time a new ad is created while
        // test mode is on.
        if (testMode) {
            AdSettings.addTestDevice("2cb04871eb3655d12634fab44cc6da67");
            AdSettings.addTestDevice("7c97156e-7689-4b35-bc7d-9dfacfd36a28");
        }
        nativeAd = new NativeAd(context, placeId);
        nativeAd.setAdListener(adListener);
        available = AdUtils.isFacebookInstalled(context);
    }

    @Override
    public void registerView(View view) {
        // The show is reported on every bind, so binding the same ad twice reports two shows. This
        // method needs an earlier loadAd call, because nativeAd is null until then.
        reportShow(this);
        // 注册nativeAd的view
        nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void unregisterView() {
        // Also needs an earlier loadAd call, because nativeAd is created only there.
        nativeAd.unregisterView();
    }

    public void loadAd() {
        try {
            // The flag is set before the availability and limit checks, then cleared in the else
            // branch when no request is made.
            loading = true;
            if (nativeAd != null) {
                // Detaching the old ad first stops its view bindings and callbacks from touching
                // fields that now belong to the new ad.
                nativeAd.unregisterView();
                nativeAd.setAdListener(null);
            }
            createNativeAd();
            if (available && canShow(context, this)) {
                nativeAd.loadAd();
            } else {
                loading = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public String getPlatform() {
        return "native_fb";
    }

    @Override
    public String getAdUnitId() {
        return placeId;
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
        // nativeAd is null before the first load, which makes isReady false.
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public View getAdChoicesView() {
        if (context != null && nativeAd != null) {
            // Each call returns a new AdChoicesView instance for the current ad.
            return new AdChoicesView(context, nativeAd, true);
        }
        return null;
    }

    private void bindAdData() {
        // Called only from onAdLoaded, after the current nativeAd has finished loading.
        title = nativeAd.getAdTitle();
        body = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();
        if (nativeAd.getAdIcon() != null) {
            iconUrl = nativeAd.getAdIcon().getUrl();
        } else {
            iconUrl = null;
        }
        if (nativeAd.getAdCoverImage() != null) {
            coverImageUrl = nativeAd.getAdCoverImage().getUrl();
        } else {
            coverImageUrl = null;
        }

        // Null or empty URLs are skipped; each bitmap is stored when its download completes, unless
        // a newer ad has changed the URL by then.
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (TextUtils.equals(imageUri, iconUrl)) icon = loadedImage;
                }
            });
        }
        if (!TextUtils.isEmpty(coverImageUrl)) {
            ImageLoader.getInstance().loadImage(coverImageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (TextUtils.equals(imageUri, coverImageUrl)) coverImage = loadedImage;
                }
            });
        }
    }

    @Override
    public JSONObject getAdConfig() {
        // This limit config drives checkShowLimit, which loadAd consults through canShow before
        // every request.
        return AdManager.getAdLimitConfig(this);
    }
}
