/*
 * Fills the native-ad fields inherited from BaseNativeAd with the first home ad whose icon and
 * cover image both download, doing the downloads on a background thread. load() and loadAd() share
 * one path. If no load is running and the show rules allow it, startThread() clears the bitmaps,
 * sets the volatile loading flag and runs run() on a new thread. run() reports success or error
 * code -102 and then clears the flag. isReady() needs both bitmaps, unregisterView() drops them
 * again, and show() always returns false.
 */
package com.selbelix.library.ad.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseNativeAd;

import java.util.List;

import org.json.JSONObject;

public class NativeAdLoader extends BaseNativeAd implements Runnable {

    private String placement;

    /**
     * Volatile because the worker thread clears it while callers read it through isLoading().
     */
    private volatile boolean loading = false;

    private String clickUrl;


    public NativeAdLoader(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    @Override
    public void registerView(View view) {

    }

    @Override
    public void unregisterView() {
        // Dropping both bitmaps makes isReady() false until another load succeeds.
        icon = null;
        coverImage = null;
    }

    public void loadAd() {
        if (!isLoading()) {
            if (canShow(context, this)) {
                startThread();
            } else {
                loading = false;
            }
        }
    }

    @Override
    public String getPlatform() {
        return "native_home";
    }

    @Override
    public String getAdUnitId() {
        return placement;
    }

    @Override
    public void load() {
        loadAd();
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isReady() {
        return icon != null && coverImage != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void run() {
        List<AdItem> ads = AdConfigManager.getInstance().getHomeAds();
        try {
            for (AdItem ad : ads) {

                Bitmap iconBitmap = ImageLoader.getInstance().loadImageSync(ad.getIconUrl());
                Bitmap coverImageBitmap = ImageLoader.getInstance().loadImageSync(ad.getImageUrl());
                if (iconBitmap != null && coverImageBitmap != null) {
                    // The bitmaps are also set on the list's own AdItem, so the configured item
                    // keeps the decoded images.
                    ad.setIconBitmap(iconBitmap);
                    ad.setImageBitmap(coverImageBitmap);

                    title = ad.getName();
                    body = ad.getDescription();
                    // The item's ratio, which is 1.0 unless set, becomes the star rating.
                    starRating = ad.getRatio();
                    callToAction = ad.getAction();
                    icon = iconBitmap;
                    coverImage = coverImageBitmap;

                    iconUrl = ad.getIconUrl();
                    coverImageUrl = ad.getImageUrl();
                    clickUrl = ad.getClickUrl();

                    reportLoaded(this);

                    break;
                }
            }
            // startThread() nulled both bitmaps before this run. A null here therefore means no
            // entry in this run produced both images, which includes an empty list.
            if (icon == null || coverImage == null) {
                reportLoadError(this, -102, "home_native_ad");
            }
        } catch (Exception e) {
            reportLoadError(this, -102, "home_native_ad");
        }
        loading = false;
    }

    @Override
    public JSONObject getAdConfig() {
        return AdManager.getAdLimitConfig(this);
    }


    private void startThread() {
        try {
            loading = true;
            // Cleared before the thread starts, so isReady() stays false during the load and the
            // check after the loop reflects only this run.
            icon = null;
            coverImage = null;
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
