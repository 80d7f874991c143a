/*
 * Holds the state and behaviour shared by the ad wrappers: the placement name, context, test flag
 * and an optional listener for load, click and close notifications. Subclasses supply the
 * platform, unit id, loading and showing. This base class adds reporting helpers that send events
 * through AdUtils or the debug log. It also provides checkShowLimit, which compares the subclass's
 * limit config with stored per-platform display history to decide whether a request or a display
 * may go ahead. canShow is the hook called before loading and defers to that same check.
 */
package com.selbelix.library.ad.base;

import android.content.Context;

import com.selbelix.library.ad.util.AdLog;
import com.selbelix.library.ad.util.AdUtils;
import com.veltazo.secure.view.ConnectAdListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public abstract class BaseAd {

    /**
     * Holds the simple name of the concrete subclass and is used as the log tag.
     */
    protected String tag;
    private String placeName;
    protected boolean testMode = false;
    /**
     * Public, and also settable through setListener; subclasses check it for null before each
     * notification.
     */
    public ConnectAdListener listener;
    protected Context context;

    public BaseAd() {
        tag = this.getClass().getSimpleName();
    }

    public abstract String getPlatform();

    public abstract String getAdUnitId();

    public abstract void load();

    public void setListener(ConnectAdListener listener) {
        this.listener = listener;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public abstract boolean show();

    public abstract boolean isReady();

    public abstract boolean isLoading();

    public abstract JSONObject getAdConfig();

    /* ********************************************************************************************
     * 上报相关
     */
    public void reportLoaded(BaseAd ad) {
        // Load success, show and click are sent to AdUtils.reportEvent, while close and load
        // errors go only to the debug log.
        AdUtils.reportEvent(context, "ad_0_load_succ", ad.getPlaceName(), ad.getPlatform());
    }

    public void reportShow(BaseAd ad) {
        AdUtils.reportEvent(context, "ad_0_show", ad.getPlaceName(), ad.getPlatform());
    }

    public void reportClose(BaseAd ad) {
        AdLog.logDebug(tag, "event onCloseStat.placeName=" + ad.getPlaceName() + " ,platform=" + ad.getPlatform());
    }

    public void reportLoadError(BaseAd ad, int errorCode, String errorMessage) {
        // Only the placement and platform are logged here; errorCode and errorMessage are not
        // included in the message.
        AdLog.logDebug(tag, "event onLoadErrorStat.placeName=" + ad.getPlaceName() + " ,platform=" + ad.getPlatform());
    }

    public void reportClick(BaseAd ad) {
        AdUtils.reportEvent(context, "ad_0_click", ad.getPlaceName(), ad.getPlatform());
    }

    public boolean canShow(Context context, BaseAd baseAd) {
        // Subclasses call this before requesting an ad, so loading is limited by the same rules as
        // showing.
        return checkShowLimit(context, baseAd);
    }

    public boolean checkShowLimit(Context context, BaseAd baseAd) {
        // Returns false in only two cases, both needing an enabled platform, a placement limit and
        // a history entry dated today: the daily count is reached, or the interval has not yet
        // passed. Every other case allows the ad, including missing config or history, an earlier
        // date, or a JSON error.
        if (getAdConfig() != null && getAdConfig().length() > 0) {
            String platform = AdUtils.getAdType(baseAd);
            String placeName = baseAd.getPlaceName();
            JSONObject platformConfig = getAdConfig().optJSONObject(platform);
            // A missing or disabled platform entry skips all limits and allows the ad.
            if (platformConfig != null && platformConfig.optBoolean("enable", false)) {// 平台开关
                // Example: for placement "home", the platform config value 3 under
                // "home_limit_time" and 60 under "home" means at most 3 displays a day, with an
                // interval of 60 counted in Calendar.SECOND units.
                int limitTime = platformConfig.optInt(baseAd.getPlaceName() + "_limit_time", -1);// 平台限制时间
                // The default of -1 makes an absent limit key mean unlimited.
                if (limitTime < 0) {
                    return true;
                }
                JSONObject adInfo = AdUtils.loadAdInfo(context);
                if (adInfo == null || adInfo.length() <= 0) {
                    return true;
                }
                if (adInfo.has(platform)) {// 平台
                    try {
                        JSONObject platformJsonObj = adInfo.getJSONObject(platform);
                        if (platformJsonObj.has(placeName)) {// 广告位
                            // One date is stored per platform entry, not per placement; if it is
                            // not today, the stored counts are treated as belonging to an earlier
                            // day and ignored.
                            int date = platformJsonObj.optInt("date");
                            if (AdUtils.getTodayDate() == date) {
                                int times = platformJsonObj.optInt(baseAd.getPlaceName() + "_show_time", 0);// 平台广告位展示过得次数
                                // With a limit of 3, a count of 3 returns false, while a count of
                                // 2 goes on to the interval check.
                                if (times >= limitTime) {
                                    return false;// 超过限制时间，返回false
                                } else {
                                    // getLong and getInt throw JSONException when a key is
                                    // missing, and the catch below then falls through to allowing
                                    // the ad.
                                    long lastShowTime = platformJsonObj.getLong(placeName);
                                    int intervalTime = platformConfig.getInt(baseAd.getPlaceName());
                                    boolean expired = AdUtils.isExpired(lastShowTime, Calendar.SECOND, intervalTime);
                                    if (!expired) {
                                        return false;  // 统一配置时间内展示过。返回false
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    public void recordShow(Context context, BaseAd ad) {
        AdUtils.recordShow(context, ad);
    }

    @Override
    public String toString() {
        // Joins the placement, platform and unit id into one string for log output.
        return "{" + "\"placeName:\"" + placeName + ",\"platform:\"" + getPlatform() + ",\"adId:\"" + getAdUnitId() + "}";
    }
}
