package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's NativeAd (the SDK is not served here): a load delivers
 * one placeholder ad on the main looper, its images from the stand-in server named by the system
 * property stubs.server.url (none without it).
 */
public class NativeAd implements Ad {
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds here with no request, whatever the placement id; the SDK fetches an ad and
     * may call onError instead.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Empty here; the SDK tracks clicks and impressions on the view.
     */
    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }

    public String getAdTitle() {
        return "Placeholder ad";
    }

    public String getAdBody() {
        return "An ad from the ad network stand-in";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return image("fb_icon");
    }

    public Image getAdCoverImage() {
        return image("fb_cover");
    }

    private static Image image(String name) {
        String base = System.getProperty("stubs.server.url");
        return base == null ? null : new Image(base + "img/" + name + ".png");
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
