/*
 * Static facade over the placements that AdConfigManager builds. loadAdPlacements replaces the
 * shared static map; showAd starts loading idle ads of an enabled placement; tryShowAd and
 * tryShowAdWithView show or hand over the first ready ad; the other getters filter the same map by
 * readiness. Until loadAdPlacements runs, the map is null, so showAd does nothing and the lookups
 * return false, null or an empty list.
 */
package com.selbelix.library.ad;

import android.app.Activity;
import android.content.Context;

import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.listener.AdListener2;
import com.selbelix.library.ad.model.AdPlacement;
import com.veltazo.secure.view.ConnectAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AdManager {

	private static HashMap<String, AdPlacement> adPlacements;

	public static HashMap<String, AdPlacement> getAdPlacements() {
		return adPlacements;
	}

	/**
	 * Only an Activity context is accepted; anything else throws before any ad is built.
	 */
	public static synchronized void loadAdPlacements(Context context, boolean isNewUser) {
		if (!(context instanceof Activity)) {
			throw new IllegalStateException("context must be instancesof Activity!!!");
		}
		adPlacements = AdConfigManager.getInstance().loadAdPlacements(context, isNewUser);
		//set place name for each ad
		if (adPlacements != null) {
			// Ads are cached and shared across placements, so after this loop a shared ad keeps
			// the name of whichever placement the HashMap visits last.
			for (AdPlacement ap : adPlacements.values()) {
				List<BaseAd> ads = ap.getAds();
				for (BaseAd ad : ads) {
					ad.setPlaceName(ap.getPlacementName());
				}
			}
		}
	}

	/**
	 * Load the ads of an enabled placement that are neither ready nor loading.
	 * No listener.
	 */
	public static void showAd(Context context, String placementName) {
		if (adPlacements != null) {
			AdPlacement ap = adPlacements.get(placementName);
			if (ap != null && ap.isEnable()) {
				List<BaseAd> ads = ap.getAds();
				for (BaseAd ad : ads) {
					// Skipping ready or loading ads keeps repeated calls from starting a second
					// request for the same ad.
					if (!ad.isReady() && !ad.isLoading()) {
						// The place name is set again because a shared ad may carry another
						// placement's name.
						ad.setPlaceName(placementName);
						ad.load();
					}
				}
			}
		}
	}

	public static boolean tryShowAd(String placementName, AdListener2 listener) {
		return tryShowAdWithView(placementName, listener, null);
	}

	/**
	 * Only the first ready ad in config order is used. A non-native ad is shown and show's result
	 * is returned, while listener.onAdLoaded runs even when show returns false. A native ad is not
	 * shown here: it goes to onNativeAdLoaded and the method returns true. A disabled placement,
	 * or one with no ready ad, gives false.
	 */
	public static boolean tryShowAdWithView(String placementName, AdListener2 listener, ConnectAdListener adActionListener) {
		if (adPlacements == null) {
			return false;
		}

		AdPlacement ap = adPlacements.get(placementName);
		if (ap == null) {
			return false;
		}

		if (ap.isEnable()) {
			List<BaseAd> ads = ap.getAds();
			for (BaseAd ad : ads) {
				//ad is ready. show
				if (ad.isReady()) {
					ad.setPlaceName(placementName);
					if (!(ad instanceof BaseNativeAd)) {
						if (adActionListener != null) {
							ad.setListener(adActionListener);
						}
						boolean adShowed = ad.show();
						if (listener != null) {
							listener.onAdLoaded(ad);
						}
						return adShowed;
					} else {
						if(ad instanceof BaseNativeAd) {
							if(adActionListener != null) {
								ad.setListener(adActionListener);
							}
							if (listener != null) {
								listener.onNativeAdLoaded((BaseNativeAd) ad);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static BaseAd getFirstLoadedAd(String placementName) {
		if (adPlacements == null) {
			return null;
		}
		// Unlike tryShowAdWithView, this and the two lists below ignore the enable flag.
		if (adPlacements.containsKey(placementName)) {
			AdPlacement ap = adPlacements.get(placementName);
			List<BaseAd> ads = ap.getAds();
			for (BaseAd ad : ads) {
				if (ad.isReady()) {
					return ad;
				}
			}
		}
		return null;
	}

	public static List<BaseAd> getLoadedAds(String placementName) {
		List<BaseAd> loadedAds = new ArrayList<>();
		if (adPlacements != null) {
			if (adPlacements.containsKey(placementName)) {
				AdPlacement ap = adPlacements.get(placementName);
				List<BaseAd> ads = ap.getAds();
				for (BaseAd ad : ads) {
					if (ad.isReady()) {
						loadedAds.add(ad);
					}
				}
			}
		}
		return loadedAds;
	}

	/**
	 * Ads still loading count as unloaded, since only isReady is checked.
	 */
	public static List<BaseAd> getUnloadedAds(String placementName) {
		List<BaseAd> unloadedAds = new ArrayList<>();
		if (adPlacements != null) {
			if (adPlacements.containsKey(placementName)) {
				AdPlacement ap = adPlacements.get(placementName);
				List<BaseAd> ads = ap.getAds();
				for (BaseAd ad : ads) {
					if (!ad.isReady()) {
						unloadedAds.add(ad);
					}
				}
			}
		}
		return unloadedAds;
	}

	/**
	 * Reads the ad_limit section of AdConfigManager's current config, which is null when that
	 * section is absent.
	 */
	public static JSONObject getAdLimitConfig(BaseAd baseAd) {
		return AdConfigManager.getInstance().getAdLimitJson();
	}
}
