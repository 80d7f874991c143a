/*
 * Wraps an AdMob InterstitialAd as a BaseAd. load() requests an ad only when the shared show-limit
 * check allows it. show() displays an ad once it is loaded and still within limits. The inner
 * listener turns SDK callbacks into report calls, show records and calls to the optional listener.
 * The loading flag is set before each request and cleared on load, failure or exception, so
 * isLoading reflects a pending request. A failed load is retried at most once until a load
 * succeeds, and a closed ad starts a fresh load when reloadOnClose is set.
 */
package com.selbelix.library.ad.admob;

import android.content.Context;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;

import org.json.JSONObject;

public class AdmobFullAd extends BaseAd {
    private InterstitialAd interstitial;
    private String adUnitId;
    /**
     * True from the moment a request is issued until the SDK reports loaded or failed, or until
     * the request throws.
     */
    private boolean loading = false;
    private boolean reloadOnClose;
    /**
     * Counts automatic retries since the last successful load, so that a failure that keeps
     * repeating cannot cause an endless chain of loads.
     */
    private int retryCount = 0;

    /**
     * The listener is attached before any load, so that no callback from the first request can
     * arrive unhandled.
     */
    public AdmobFullAd(Context context, String adId, boolean reloadOnClose) {
        this.context = context;
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adId);
        interstitial.setAdListener(new AdmobFullListener());
        adUnitId = adId;
        this.reloadOnClose = reloadOnClose;
    }

    @Override
    public String getPlatform() {
        return "full_admob";
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @RequiresPermission("android.permission.INTERNET")
    @Override
    public void load() {
        try {
            // Skips the request when this placement has already used its daily count or interval,
            // since an ad loaded then could not be shown anyway.
            if (canShow(context, this)) {
                loading = true;
                AdRequest.Builder builder = new AdRequest.Builder();
                // Registers fixed device ids so that those devices receive test ads instead of
                // live ones.
                if (testMode) {
                    builder.addTestDevice("124CE1BFCF93B1D59F000AF6086E92EF");
                    builder.addTestDevice("ADE60C968ADEDAFBA83B22480DBE8285");
                    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                }
                interstitial.loadAd(builder.build());
            } else {
                // Clearing the flag here means a refused request never leaves isLoading stuck at
                // true.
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
            // Both checks are needed, because a quota may have been reached after this ad finished
            // loading.
            if (interstitial.isLoaded() && checkShowLimit(context, this)) {
                interstitial.show();
                // This only means show() returned without throwing; the actual display is reported
                // and recorded later in onAdOpened.
                shown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    @Override
    public boolean isReady() {
        return interstitial.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public JSONObject getAdConfig() {
        return AdManager.getAdLimitConfig(this);
    }

    private class AdmobFullListener extends AdListener {

        @Override
        public void onAdClosed() {
            reportClose(AdmobFullAd.this);
            // Reloading on close lets the next show call find an ad ready without the caller
            // having to call load again.
            if (reloadOnClose) {
                load();
            }
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            reportLoadError(AdmobFullAd.this, errorCode, "admob_full_error");
            loading = false;
            // With retryCount at 0, the first failure retries and sets it to 1. A second failure
            // stops there until onAdLoaded resets the count to 0.
            if (retryCount < 1) {
                retryCount += 1;
                load();
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the application is treated as the click signal for both the report and the
            // listener.
            reportClick(AdmobFullAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            reportShow(AdmobFullAd.this);
            // The show is recorded when the ad actually opens rather than in show(), so only
            // displays that appear are passed to recordShow.
            recordShow(context, AdmobFullAd.this);
        }

        @Override
        public void onAdLoaded() {
            reportLoaded(AdmobFullAd.this);
            retryCount = 0;
            loading = false;
        }
    }
}
