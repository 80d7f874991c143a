/*
 * Decides whether start-app and home ads may show, using the ad library's trigger intervals and
 * last-show records kept in preferences. It also binds loaded native ads into layouts. Binding
 * copies each ad's title, body, call to action, icon URL and cover URL into a Bundle that the
 * StartNativeAd and DisconnectNativeAd views read. AdMob ads are wrapped in a NativeContentAdView,
 * and Facebook ads are registered on the view that hosts them.
 */
package com.veltazo.secure.util.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.selbelix.library.ad.admob.AdmobNativeAd;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.model.AdPlacement;
import com.selbelix.library.ad.model.AdTriggerTime;
import com.selbelix.library.ad.listener.AdListener2;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.content.NativeAdLoader;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.PreferUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.model.AdShowResult;
import com.veltazo.secure.view.ConnectAdListener;
import com.veltazo.secure.view.ad.DisconnectNativeAd;
import com.veltazo.secure.view.ad.StartNativeAd;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AdHelper {

    private static final String TAG = AdHelper.class.getSimpleName();

    /**
     * Read once in the constructor; a null value makes both can-show checks return false.
     */
    private AdTriggerTime triggerTime;
    private Context context;

    public AdHelper(Context context) {
        this.context = context;
        this.triggerTime = AdConfigManager.getInstance().getTriggerTime();
    }

    public boolean canShowStartApp() {
        if (triggerTime != null && context != null) {
            int startAppTime = triggerTime.getStart_app();
            return checkStartAppInterval(context, startAppTime);
        }
        return false;
    }

    public boolean canShowHomeAd() {
        if (triggerTime != null && context != null) {
            int homeAdTime = triggerTime.getHome_ad();
            return checkHomeAdInterval(context, homeAdTime);
        }
        return false;
    }

    /**
     * Allows the ad when the interval is not positive, nothing is saved, or the saved result
     * failed or has no time. Otherwise the result is whatever DateUtil.lastTimeIsBeforeNow reports
     * for that time and interval in seconds. Example: an interval of 0 always returns true.
     */
    private boolean checkStartAppInterval(Context context, int intervalSecond) {
        if (intervalSecond > 0) {
            String jsonData = getPrefString(context, "ad_show_start_app_result");
            if (!TextUtils.isEmpty(jsonData)) {
                AdShowResult result = AdShowResult.toModel(jsonData);
                if (result.isSuccess() && result.getTime() != 0) {
                    return DateUtil.lastTimeIsBeforeNow(result.getTime(), Calendar.SECOND, intervalSecond);
                }
            }
        }
        return true;
    }

    /**
     * Same rule as checkStartAppInterval, applied to the home-ad record.
     */
    private boolean checkHomeAdInterval(Context context, int intervalSecond) {
        if (intervalSecond > 0) {
            String jsonData = getPrefString(context, "ad_show_home_ad");
            if (!TextUtils.isEmpty(jsonData)) {
                AdShowResult result = AdShowResult.toModel(jsonData);
                if (result.isSuccess() && result.getTime() != 0) {
                    return DateUtil.lastTimeIsBeforeNow(result.getTime(), Calendar.SECOND, intervalSecond);
                }
            }
        }
        return true;
    }

    /**
     * Any exception from the ad library is printed and reported as false, as if nothing was shown.
     */
    public boolean showAd(String placeName, AdListener2 adShowListener, ConnectAdListener onViewClickListener) {
        try {
            return AdManager.tryShowAdWithView(placeName, adShowListener, onViewClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the container first so it holds only the new ad. AdMob ads get an inflated content-ad
     * view that is bound and registered before it is added. Every other network goes into a
     * StartNativeAd, where only Facebook ads are registered.
     */
    public void addAdToLayout(@NonNull BaseNativeAd baseNativeAd, FrameLayout adContainer) {
        adContainer.removeAllViews();
        if (baseNativeAd instanceof AdmobNativeAd) {
            @SuppressLint("InflateParams")
            NativeContentAdView nativeContentAdView = (NativeContentAdView) View.inflate(context, R.layout.view_admob_native_content, null);
            bindContentAd(nativeContentAdView, baseNativeAd);
            baseNativeAd.registerView(nativeContentAdView);
            adContainer.addView(nativeContentAdView);
        } else {
            StartNativeAd nativeAdView = new StartNativeAd(context);
            nativeAdView.addAdChoices(baseNativeAd.getAdChoicesView());
            bindStartAd(nativeAdView, baseNativeAd);
            adContainer.addView(nativeAdView);
        }
    }

    private String getPrefString(Context context, String key) {
        // The empty default makes a missing key read as no record, which the interval checks treat
        // as allowed.
        return PreferUtil.getStringValue(context, null, key, "");
    }

    /**
     * False when the library has no placement map, the name is unknown, or the placement is
     * disabled.
     */
    public static boolean isPlacementEnabled(String placementName) {
        Map<String, AdPlacement> map = AdManager.getAdPlacements();
        if(map == null) return false;
        AdPlacement placement = map.get(placementName);
        return placement != null && placement.isEnable();
    }

    /**
     * Returns the first loaded ad for the placement that is native, or null; non-native ads before
     * it are skipped.
     */
    public BaseNativeAd getNativeAd(String placeName) {
        List<BaseAd> ads = AdManager.getLoadedAds(placeName);
        if (ads != null && ads.size() > 0) {
            for (BaseAd ad : ads) {
                if (ad instanceof BaseNativeAd) {
                    return (BaseNativeAd) ad;
                }
            }
        }
        return null;
    }

    /**
     * The layout holds a StartNativeAd with id native_ad_view that shows the Bundle fields, while
     * the outer AdMob view only maps the subviews.
     */
    public void bindContentAd(NativeContentAdView adView, BaseNativeAd ad) {
        setupContentAdViews(adView, ad);
        StartNativeAd nativeAdView = adView.findViewById(R.id.native_ad_view);
        Bundle bundle = buildAdBundle(ad);
        nativeAdView.setBundle(bundle);
        nativeAdView.addAdChoices(ad.getAdChoicesView());
    }

    /**
     * Hands each subview to the AdMob view so the SDK knows its role. Without an icon, the logo is
     * made invisible, which keeps its space in the layout.
     */
    public void setupContentAdViews(NativeContentAdView adView, BaseNativeAd ad) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_title));
        adView.setImageView(adView.findViewById(R.id.ad_img));
        adView.setBodyView(adView.findViewById(R.id.ad_des));
        adView.setCallToActionView(adView.findViewById(R.id.ad_action));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));
        if (ad.getIcon() == null) {
            ViewUtil.invisibleView(adView.getLogoView());
        } else {
            ViewUtil.showView(adView.getLogoView());
        }
    }

    /**
     * Facebook ads register only the inner content layout, not the whole disconnect view.
     */
    public void bindDisconnectAd(DisconnectNativeAd disconnectNativeAd, BaseNativeAd baseNativeAd) {
        Bundle bundle = buildAdBundle(baseNativeAd);
        if(baseNativeAd instanceof FacebookNativeAd){
            baseNativeAd.registerView(disconnectNativeAd.findViewById(R.id.ad_content_layout));
        }
        disconnectNativeAd.setBundle(bundle);
    }

    private void bindStartAd(StartNativeAd adView, BaseNativeAd baseNativeAd) {
        Bundle bundle = buildAdBundle(baseNativeAd);
        if(baseNativeAd instanceof FacebookNativeAd){
            baseNativeAd.registerView(adView);
        }
        adView.setBundle(bundle);
    }

    /**
     * ad_click is added only for NativeAdLoader ads; for other ads, readers of the Bundle get null
     * for that key.
     */
    public Bundle buildAdBundle(@NonNull BaseNativeAd baseNativeAd) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_title", baseNativeAd.getTitle());
        bundle.putString("ad_desc", baseNativeAd.getBody());
        bundle.putString("action", baseNativeAd.getCallToAction());
        if(baseNativeAd instanceof NativeAdLoader){
            bundle.putString("ad_click", ((NativeAdLoader) baseNativeAd).getClickUrl());
        }
        bundle.putString("ad_icon_url", baseNativeAd.getIconUrl());
        bundle.putString("ad_img_url", baseNativeAd.getCoverImageUrl());
        return bundle;
    }


}
