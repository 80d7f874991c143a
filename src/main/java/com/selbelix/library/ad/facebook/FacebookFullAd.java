/*
 * Wraps a Facebook InterstitialAd as a BaseAd in the same shape as the AdMob interstitial. load()
 * requests an ad only when the Facebook app check passed at construction and the show-limit check
 * allows it. show() displays a loaded ad within limits. The listener maps SDK callbacks to
 * reports, show records and app notifications. Failed loads retry once until a success resets the
 * counter, and a dismissed ad starts a new load when reloadOnDismiss is set.
 */
package com.selbelix.library.ad.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.util.AdUtils;

import org.json.JSONObject;

public class FacebookFullAd extends BaseAd {

    private boolean loading = false;
    private String placeId;
    private InterstitialAd interstitial;
    private boolean reloadOnDismiss;
    /**
     * Counts retries since the last successful load; onError retries only while this count is
     * below 1.
     */
    private int retryCount = 0;
    /**
     * Set once at construction from AdUtils.isFacebookInstalled; while it is false, load never
     * sends a request and loading stays false.
     */
    private boolean available;

    public FacebookFullAd(Context context, String placeId, boolean reloadOnDismiss) {
        this.context = context;
        interstitial = new InterstitialAd(context, placeId);
        interstitial.setAdListener(new FacebookFullListener());
        this.placeId = placeId;
        // AdSettings is static, so these test devices apply to every Facebook ad in the process,
        // not only to this wrapper.
        if (testMode) {
            AdSettings.addTestDevice("2cb04871eb3655d12634fab44cc6da67");
            AdSettings.addTestDevice("7c97156e-7689-4b35-bc7d-9dfacfd36a28");
        }
        available = AdUtils.isFacebookInstalled(context);
        this.reloadOnDismiss = reloadOnDismiss;
    }

    @Override
    public String getPlatform() {
        return "full_fb";
    }

    @Override
    public String getAdUnitId() {
        return placeId;
    }

    @Override
    public void load() {
        try {
            // Both the app check and the limit check must pass; otherwise the flag is cleared so
            // isLoading never sticks at true.
            if (available && canShow(context, this)) {
                loading = true;
                interstitial.loadAd();
            } else {
                loading = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public boolean show() {
        boolean shown = false;
        try {
            // isReady confirms the SDK has a loaded ad; the limit check may still refuse if a
            // quota was reached after loading.
            if (isReady() && checkShowLimit(context, this)) {
                interstitial.show();
                // shown only means the call returned without throwing; the display is recorded in
                // onInterstitialDisplayed.
                shown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    @Override
    public boolean isReady() {
        return interstitial.isAdLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public JSONObject getAdConfig() {
        return AdManager.getAdLimitConfig(this);
    }

    private class FacebookFullListener implements InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            reportShow(FacebookFullAd.this);
            // The show is recorded on display.
            recordShow(context, FacebookFullAd.this);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // The reload starts before the close is reported and the app is notified, so a
            // listener reacting to onAdClosed may already see isLoading as true.
            if (reloadOnDismiss) {
                load();
            }
            reportClose(FacebookFullAd.this);
            if (null != listener) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            reportLoadError(FacebookFullAd.this, adError.getErrorCode(), adError.getErrorMessage());
            loading = false;
            // With retryCount at 0, the first error retries and sets it to 1; later errors stop
            // until onAdLoaded resets the count to 0.
            if (retryCount < 1) {
                retryCount += 1;
                load();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            reportLoaded(FacebookFullAd.this);
            // Resetting the count lets a later failure retry once again.
            retryCount = 0;
            loading = false;
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookFullAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }
}
