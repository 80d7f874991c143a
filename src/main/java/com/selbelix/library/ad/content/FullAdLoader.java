/*
 * Loads one full-screen home ad on a background thread. It walks the configured home ad list and
 * keeps the first entry whose icon and cover image both download. load() checks the show rules,
 * sets the volatile loading flag and starts a thread that executes run(). run() fills the single
 * AdItem owned by this loader, reports success or a load error, and clears the flag. isReady()
 * reads that item's bitmaps, while show() only checks the show limit, reports the impression and
 * records it.
 */
package com.selbelix.library.ad.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;

import java.util.List;

import org.json.JSONObject;

public class FullAdLoader extends BaseAd implements Runnable {
    private String placement;

    private AdItem adItem;
    private boolean preload;

    /**
     * Volatile because run() clears it on the worker thread while load() and isLoading() read it
     * from the caller's thread.
     */
    private volatile boolean loading = false;

    public FullAdLoader(Context context, String placement, boolean preload) {
        this.context = context;
        this.placement = placement;
        this.preload = preload;
        this.adItem = new AdItem();
    }

    @Override
    public String getPlatform() {
        return "full_home";
    }

    @Override
    public String getAdUnitId() {
        return placement;
    }

    @Override
    public void load() {
        // A call made while a load is in progress does nothing.
        if (!isLoading()) {
            if (canShow(context, this)) {
                startLoading();
            } else {
                loading = false;
            }
        }
    }

    @Override
    public boolean show() {
        // Nothing is drawn here. A true result only means the limit allowed the show and the
        // impression was reported and recorded.
        if (checkShowLimit(context, this)) {
            reportShow(this);
            recordShow(context, this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return adItem != null && adItem.getIconBitmap() != null && adItem.getImageBitmap() != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void startLoading() {
        try {
            // Set before the thread starts, so a load() call that arrives before run() begins
            // still sees a load in progress. It is reset if creating or starting the thread
            // throws.
            loading = true;
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public void run() {
        List<AdItem> ads = AdConfigManager.getInstance().getHomeAds();
        try {
            for (AdItem ad : ads) {

                // loadImageSync blocks until the image is fetched or fails, which is why this runs
                // off the caller's thread. A failed download gives null, and the loop moves on to
                // the next ad.
                Bitmap iconBitmap = ImageLoader.getInstance().loadImageSync(ad.getIconUrl());
                Bitmap coverImageBitmap = ImageLoader.getInstance()
                        .loadImageSync(ad.getImageUrl());
                if (iconBitmap != null && coverImageBitmap != null) {
                    adItem.setContentId(ad.getContentId());
                    adItem.setImageName(ad.getImageName());
                    adItem.setImageUrl(ad.getImageUrl());
                    adItem.setImageBitmap(coverImageBitmap);
                    adItem.setIconName(ad.getIconName());
                    adItem.setIconUrl(ad.getIconUrl());
                    adItem.setIconBitmap(iconBitmap);
                    adItem.setAppPackageName(ad.getAppPackageName());
                    adItem.setName(ad.getName());
                    adItem.setAction(ad.getAction());
                    adItem.setClickUrl(ad.getClickUrl());
                    adItem.setDescription(ad.getDescription());
                    adItem.setRatio(ad.getRatio());
                    reportLoaded(this);
                    // Only the first ad with both bitmaps is used, so reportLoaded fires at most
                    // once per run.
                    break;
                }
            }
            // Reports error -101 when the item still lacks a bitmap after the loop. This covers an
            // empty list, where the loop body never runs, and a list where no entry produced both
            // images.
            if (adItem.getIconBitmap() == null || adItem.getImageBitmap() == null) {
                reportLoadError(this, -101, "home_ad");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportLoadError(this, -101, "home_ad");
        }
        // Cleared after a success, after a failed search and after a caught exception, so the next
        // load() can start a new thread.
        loading = false;
    }

    @Override
    public JSONObject getAdConfig() {
        return AdManager.getAdLimitConfig(this);
    }
}
