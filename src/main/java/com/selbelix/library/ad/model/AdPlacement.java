/*
 * Mutable holder for one placement, built by setters; enable starts false, so a placement stays
 * off until it is set.
 */
package com.selbelix.library.ad.model;

import com.selbelix.library.ad.base.BaseAd;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad_placement entry: its name, its enable flag and its ads in config order.
 */
public class AdPlacement {
    private String placementName;
    private boolean enable;
    /**
     * Starts empty so getAds is never null unless setAds is given null; getAds returns the live
     * list, so adding to it changes the placement.
     */
    private List<BaseAd> ads = new ArrayList<>();

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<BaseAd> getAds() {
        return ads;
    }

    public void setAds(List<BaseAd> ads) {
        this.ads = ads;
    }
}
