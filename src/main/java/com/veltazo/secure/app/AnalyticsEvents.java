/*
 * Builds parameter maps and sends analytics events for app start, activation, online parameters,
 * updates, server lists and pings, VPN connection and disconnection, ads, sharing, rating and
 * settings. Most report methods build a map with the shared builders getBaseParams, getUserParams,
 * getCountryParams or getFailParams and pass it through sendEvent to StatReporter. Connection
 * success and end events also log a Bundle of raw numbers to StatReporter and bucketed maps plus
 * numeric values to EventTracker, while the rating events go only to EventTracker. Durations,
 * traffic, fail counts and speed are turned into string bucket labels by the private range helpers
 * before they are sent. The class keeps no state, and every method is static.
 */
package com.veltazo.secure.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.selbelix.lib.stat.StatReporter;
import com.selbelix.lib.stat.event.EventTracker;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsEvents {

    /**
     * Each call returns a new HashMap, so callers such as reportPingPercentage can add their own
     * keys without touching another event's parameters. The country is looked up even when context
     * is null, but net_type is added only when a context is present.
     */
    public static Map<String, String> getBaseParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("country", SecureHelper.getCountryCode(context));
        if (context != null) {
            params.put("net_type", NetUtil.getNetType(context));
        }
        return params;
    }

    /**
     * Extends the base map with isNewUser, so a non-null context gives three keys: country,
     * net_type and isNewUser. With a null context only country is present.
     */
    public static Map<String, String> getUserParams(Context context) {
        Map<String, String> params = getBaseParams(context);
        if (context != null) {
            params.put("isNewUser", String.valueOf(SecureStore.isLongPeriodNewUser(context)));
        }
        return params;
    }

    /**
     * Returns a new mutable map that holds only country, so reportShare, reportVpnConnectFail and
     * reportRatingClick can add their own keys to it.
     */
    public static Map<String, String> getCountryParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("country", SecureHelper.getCountryCode(context));
        return params;
    }

    /**
     * Returns null, not an empty map, when the list is null or empty, and that null goes straight
     * on to sendEvent. Otherwise each ad adds "loading_" or "error_" plus its platform, joined by
     * commas in list order. For example, a loading ad on platform A followed by a failed ad on
     * platform B gives "loading_A,error_B".
     */
    public static Map<String, String> getNoAdMessageParams(List<BaseAd> ads) {
        Map<String, String> params = null;

        if (ads != null && ads.size() > 0) {
            params = new HashMap<>();
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < ads.size(); i++) {
                BaseAd ad = ads.get(i);
                if (ad.isLoading()) {
                    msg.append("loading_");
                } else {
                    msg.append("error_");
                }
                msg.append(ad.getPlatform());
                if (i < ads.size() - 1) {
                    msg.append(",");
                }
            }
            params.put("no_ad_msg", msg.toString());
        }

        return params;
    }

    /**
     * Builds the fullest map: country and language are always set, and net_type and isNewUser are
     * added only with a context. An empty or null reason is sent as "unknown", so the reason key
     * is always present.
     */
    public static Map<String, String> getFailParams(Context context, int failNum, String reason) {
        Map<String, String> params = new HashMap<>();
        params.put("country", SecureHelper.getCountryCode(context));
        params.put("language", AppUtil.getLocalLanguage());
        if (context != null) {
            params.put("net_type", NetUtil.getNetType(context));
            params.put("isNewUser", String.valueOf(SecureStore.isLongPeriodNewUser(context)));
        }
        if (TextUtils.isEmpty(reason)) {
            reason = "unknown";
        }
        params.put("reason", reason);
        return params;
    }

    /**
     * The bounds overlap, so the earlier branch wins at each edge: 5 gives "0_5s", 10 gives
     * "5_10s" and 20 gives "10_20s". Zero and negative values also give "0_5s".
     */
    private static String getShortTimeRange(int time) {
        String range;
        if (time <= 5) {
            range = "0_5s";
        } else if (time >= 5 && time <= 10) {
            range = "5_10s";
        } else if (time >= 10 && time <= 20) {
            range = "10_20s";
        } else if (time > 20 && time <= 30) {
            range = "20_30s";
        } else {
            range = ">30s";
        }
        return range;
    }

    /**
     * Caps large counts so the label stays bounded: 1200 is sent as "999". Values below 999,
     * negatives included, pass through unchanged.
     */
    private static String getCappedValue(int value) {
        if (value >= 999) {
            return String.valueOf(999);
        }
        return String.valueOf(value);
    }

    /**
     * Values are in seconds, and each upper bound is inclusive. For example, 10 gives "0_10s", 45
     * gives "30_60s" and 7200 gives "1hour_3hour". Zero or negative values give "0_10s", and
     * anything above 43200 gives ">12hour".
     */
    private static String getLongTimeRange(int time) {

        String range;
        if (time <= 10) {
            range = "0_10s";
        } else if (time > 10 && time <= 30) {
            range = "10_30s";
        } else if (time > 30 && time <= 60) {
            range = "30_60s";
        } else if (time > 60 && time <= 600) {
            range = "1min_10min";
        } else if (time > 600 && time <= 1800) {
            range = "10min_30min";
        } else if (time > 1800 && time <= 3600) {
            range = "30min_1hour";
        } else if (time > 3600 && time <= 3600 * 3) {
            range = "1hour_3hour";
        } else if (time > 3600 * 3 && time <= 3600 * 6) {
            range = "3hour_6hour";
        } else if (time > 3600 * 6 && time <= 3600 * 12) {
            range = "6hour_12hour";
        } else {
            range = ">12hour";
        }
        return range;
    }

    /**
     * Values are in bytes, using binary megabytes of 1048576 each, and every upper bound is
     * inclusive. For example, 3000000 gives "1_5m" and exactly 10485760 gives "5_10m". Sizes above
     * 524288000 up to 1073741824 give "500_1G", and anything larger gives ">1G".
     */
    public static String getSizeRange(long data) {
        String range;

        if (data <= 1048576) {
            range = "0_1m";
        } else if (data > 1048576 && data <= 5242880) {
            range = "1_5m";
        } else if (data > 5242880 && data <= 10485760) {
            range = "5_10m";
        } else if (data > 10485760 && data <= 20971520) {
            range = "10_20m";
        } else if (data > 20971520 && data <= 52428800) {
            range = "20_50m";
        } else if (data > 52428800 && data <= 104857600) {
            range = "50_100m";
        } else if (data > 104857600 && data <= 209715200) {
            range = "100_200m";
        } else if (data > 209715200 && data <= 524288000) {
            range = "200_500m";
        } else if (data > 1048576 && data <= 1048576 * 1024) {
            range = "500_1G";
        } else {
            range = ">1G";
        }
        return range;
    }

    /**
     * Every report method that does not call EventTracker or the Bundle overload directly funnels
     * through here. The params argument may be null.
     */
    public static void sendEvent(Context context, String eventName, Map<String, String> params) {
        StatReporter.logEvent(context, eventName, params);
    }

    public static void reportAppStart(Context context) {
        sendEvent(context, "app_0_start", getUserParams(context));
    }

    public static void reportActiveStart(Context context) {
        sendEvent(context, "app_1_active_start", getUserParams(context));
    }

    public static void reportActiveSuccess(Context context) {
        sendEvent(context, "app_1_active_succ", getUserParams(context));
    }

    /**
     * The failure count and the exception text go through getFailParams, which turns an empty text
     * into the reason "unknown".
     */
    public static void reportActiveFail(Context context, int failTime, String exp) {
        sendEvent(context, "app_1_active_fail", getFailParams(context, failTime, exp));
    }

    public static void reportOnlineParamStart(Context context) {
        sendEvent(context, "app_2_on_line_parameter_start", null);
    }

    public static void reportOnlineParamSuccess(Context context) {
        sendEvent(context, "app_2_on_line_parameter_succ", null);
    }

    public static void reportOnlineParamFail(Context context) {
        sendEvent(context, "app_2_on_line_parameter_fail", null);
    }

    /**
     * The show flag is sent as the string "true" or "false" under the key success.
     */
    public static void reportCheckUpdate(Context context, boolean show) {
        Map<String, String> params = new HashMap<>();
        params.put("success", String.valueOf(show));
        sendEvent(context, "app_check_update", params);
    }

    public static void reportUpdateClick(Context context) {
        sendEvent(context, "app_update_click", null);
    }

    public static void reportServerListStart(Context context) {
        sendEvent(context, "server_0_get_list_api_star", getUserParams(context));
    }

    /**
     * Adds the current VPN state to the user parameters at the time the list call succeeds. Adding
     * the key is possible because getUserParams returns a fresh mutable map.
     */
    public static void reportServerListSuccess(Context context) {
        Map<String, String> params = getUserParams(context);
        params.put("vpn_connected", String.valueOf(SignalUtil.hasVpnConnected()));
        sendEvent(context, "server_0_get_list_api_succ", params);
    }

    public static void reportServerListFail(Context context, int failNum, String exp) {
        sendEvent(context, "server_0_get_list_api_fail", getFailParams(context, failNum, exp));
    }

    public static void reportPingListStart(Context context) {
        sendEvent(context, "server_1_ping_list_start", null);
    }

    public static void reportPingListSuccess(Context context) {
        sendEvent(context, "server_1_ping_list_succ", null);
    }

    public static void reportPingListFail(Context context) {
        sendEvent(context, "server_1_ping_list_fail", null);

    }

    public static void reportChangeServer(Context context) {
        sendEvent(context, "server_3_user_changerserver", getCountryParams(context));
    }

    /**
     * The percentage is sent as a plain number string with no bucketing, on top of country and
     * net_type.
     */
    public static void reportPingPercentage(Context context, int percentage) {
        Map<String, String> params = getBaseParams(context);
        params.put("ping_percentage", String.valueOf(percentage));
        sendEvent(context, "server_1_ping_percentage", params);
    }

    public static void reportPingServicesPercentage(Context context, int percentage) {
        Map<String, String> params = getBaseParams(context);
        params.put("ping_percentage", String.valueOf(percentage));
        sendEvent(context, "server_1_ping_services_percentage", params);
    }


    public static void reportPingApiFailed(Context context) {
        sendEvent(context, "server_0_api_ping_faild", getUserParams(context));
    }

    /**
     * The fast-connect flag is added to the user parameters so starts can be split by connection
     * mode.
     */
    public static void reportVpnConnectStart(Context context, boolean fastConnect) {
        Map<String, String> params = getUserParams(context);
        params.put("fast_connect", String.valueOf(fastConnect));
        sendEvent(context, "vpn_0_connect_start", params);
    }

    //建立连接成功时间
    public static void reportVpnConnectSuccess(Context context, long spendTime, int failNum, boolean fastConnect) {

        // A negative duration is dropped without sending anything.
        if (spendTime < 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("connect_time", spendTime);
        bundle.putInt("FailNum", failNum);
        // spendTime is in milliseconds, and integer division truncates it: 7500 gives 7 seconds.
        int timeInSecs = (int) (spendTime / 1000);
        // Durations over 35 seconds send nothing at all, neither the Bundle nor the EventTracker
        // events.
        if (timeInSecs <= 35) {
            // Only one of the three bucket keys is put into the Bundle. For example, 7 seconds
            // gives "five_ten" set to "5-10s", and 3 seconds gives "less_five".
            if (timeInSecs <= 5) {
                bundle.putString("less_five", "<5s");
            } else if (timeInSecs > 5 && timeInSecs <= 10) {
                bundle.putString("five_ten", "5-10s");
            } else {
                bundle.putString("greater_ten", ">10s");
            }

            // The new-user flag is read once here and reused for both the Bundle and the bucketed
            // map.
            String newUser = String.valueOf(SecureStore.isLongPeriodNewUser(context));

            if (context != null) {                                      //用户属性
                bundle.putString("isNewUser", newUser);
            }
            bundle.putString("fast_connect", String.valueOf(fastConnect));
            // The raw Bundle, with the exact milliseconds and fail count, goes to the Bundle
            // overload of StatReporter.logEvent, which takes no context.
            StatReporter.logEvent("vpn_0_connect_succ", bundle);

            Map<String, String> params1 = new HashMap<>();             //用于埋点上报
            // The map uses coarser labels than the Bundle. For example, 7 seconds becomes "5_10s",
            // and a fail count of 1200 becomes "999".
            params1.put("connect_time", getShortTimeRange(timeInSecs));
            params1.put("FailNum", getCappedValue(failNum));

            params1.put("country", SecureHelper.getCountryCode(context));

            if (context != null) {
                params1.put("isNewUser", newUser);
                params1.put("net_type", NetUtil.getNetType(context));
            }

            params1.put("fast_connect", String.valueOf(fastConnect));

            EventTracker.logEvent(context, "vpn_0_connect_succ", params1);
            // Sends the whole-second duration as a numeric value under a separate event name,
            // alongside the bucketed event.
            EventTracker.logEventWithValue(context, "vpn_0_connect_succ_time", null, timeInSecs);
        }
    }

    /**
     * Builds the map by hand rather than with getFailParams, so it carries a timeout flag in place
     * of a reason or language.
     */
    public static void reportVpnConnectFail(Context context, boolean maybeTimeOut) {
        Map<String, String> params = getCountryParams(context);
        if (context != null) {
            params.put("isNewUser", String.valueOf(SecureStore.isLongPeriodNewUser(context)));
            params.put("net_type", NetUtil.getNetType(context));
        }
        params.put("connect_time_out", String.valueOf(maybeTimeOut));
        sendEvent(context, "vpn_0_connect_fail", params);

    }

    /**
     * The fail count is sent as is, with no cap, unlike the success event, which uses
     * getCappedValue.
     */
    public static void reportServerRefresh(Context context, int failNum) {
        Map<String, String> params = new HashMap<>();
        params.put("FailNum", String.valueOf(failNum));
        sendEvent(context, "vpn_1_show_server_refresh", params);
    }

    public static void reportConnectRetry(Context context, int failNum) {
        Map<String, String> params = new HashMap<>();
        params.put("FailNum", String.valueOf(failNum));
        sendEvent(context, "vpn_1_show_connect_retry", params);
    }


    public static void reportServerRefreshResult(Context context, int failNum) {
        Map<String, String> params = new HashMap<>();
        params.put("FailNum", String.valueOf(failNum));
        sendEvent(context, "vpn_2_server_refresh", params);
    }

    //连接成功到连接断开
    public static void reportVpnConnectEnd(Context context, int timeInSecs, long traffic) {

        // Drops traffic over 1 TiB (1024 to the fourth power bytes) and durations that are
        // negative or a full day (86400 seconds) or longer. Within these bounds, traffic / 1024 /
        // 1024 is at most 1048576 and fits in an int.
        if (traffic > 1024L * 1024 * 1024 * 1024 || timeInSecs < 0 || timeInSecs >= 60 * 60 * 24) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("connect_time", timeInSecs);
        bundle.putLong("connect_data", traffic);
        // The exact seconds and bytes go to StatReporter as a Bundle, while the bucketed labels
        // below go to EventTracker.
        StatReporter.logEvent("vpn_3_connect_end", bundle);

        Map<String, String> params = new HashMap<>();
        // Worked example: 90 seconds and 10485760 bytes give "1min_10min" and "5_10m", the data
        // value event gets 10, and the speed bucket is ">100 kb/s" because the rate is about
        // 113.8.
        params.put("connect_time", getLongTimeRange(timeInSecs));
        params.put("connect_data", getSizeRange(traffic));
        if (context != null) {
            // The user keys country, net_type and isNewUser do not clash with the connect_time and
            // connect_data keys, so putAll only adds keys. With a null context, no country is
            // sent.
            params.putAll(getUserParams(context));
        }
        EventTracker.logEvent(context, "vpn_3_connect_end", params);
        EventTracker.logEventWithValue(context, "vpn_3_connect_end_time", null, timeInSecs);
        // Traffic is sent in whole megabytes, truncated: 1572864 bytes gives 1.
        EventTracker.logEventWithValue(context, "vpn_3_connect_end_data_1", null, (int) (traffic / 1024 / 1024));

        // average speed in kb/s
        Map<String, String> params3 = new HashMap<>();
        params3.put("speed", getSpeedRange(timeInSecs, traffic));
        // With timeInSecs of 0, the division inside getSpeedRange does not throw, because it is
        // done in float.
        sendEvent(context, "vpn_3_connect_end_speed", params3);
    }

    public static void reportVpnConnectEnd3(Context context, int timeInSecs, long traffic) {

        // Uses the same bounds as reportVpnConnectEnd. This variant sends no raw Bundle and no
        // duration value event.
        if (traffic > 1024L * 1024 * 1024 * 1024 || timeInSecs < 0 || timeInSecs >= 60 * 60 * 24) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("connect_time", getLongTimeRange(timeInSecs));
        params.put("connect_data", getSizeRange(traffic));
        if (context != null) {
            params.putAll(getUserParams(context));
        }
        // Uses its own event names, so these numbers are counted apart from those sent by
        // reportVpnConnectEnd.
        EventTracker.logEvent(context, "vpn_3_connect_end_3", params);
        EventTracker.logEventWithValue(context, "vpn_3_connect_end_data_3_2", null, (int) (traffic / 1024 / 1024));

        // average speed in kb/s
        Map<String, String> params3 = new HashMap<>();
        params3.put("speed", getSpeedRange(timeInSecs, traffic));
        sendEvent(context, "vpn_3_connect_end_speed_3", params3);
    }

    public static void reportVpnInterruptReconnect(Context context) {
        sendEvent(context, "vpn_interrupt_reconnect", null);
    }


    public static void reportVpnInterruptOtherVpn(Context context) {
        sendEvent(context, "vpn_interrupt_other_vpn", null);
    }


    /**
     * Only the three known placement strings send an event. Any other value, including null, sends
     * nothing. The ads that had not loaded for that placement are summed up by
     * getNoAdMessageParams, which may give null parameters.
     */
    public static void reportAdNotShown(Context context, String expected) {

        if (TextUtils.equals(expected, "vpn_conn_succ")) {
            sendEvent(context, "ad_1_no_connected_succ", getNoAdMessageParams(AdManager.getUnloadedAds(expected)));
        } else if (TextUtils.equals(expected, "vpn_disconnect")) {
            sendEvent(context, "ad_1_no_disconnected_succ", getNoAdMessageParams(AdManager.getUnloadedAds(expected)));
        } else if (TextUtils.equals(expected, "back_app")) {
            sendEvent(context, "ad_1_no_app_getback", getNoAdMessageParams(AdManager.getUnloadedAds(expected)));
        }
    }

    /**
     * Uses the same three placement strings as reportAdNotShown, and any other value sends
     * nothing.
     */
    public static void reportAdExpectedShow(Context context, String expected) {
        if (TextUtils.equals(expected, "vpn_conn_succ")) {
            sendEvent(context, "ad_2_show_expected_connected", null);
        } else if (TextUtils.equals(expected, "vpn_disconnect")) {
            sendEvent(context, "ad_2_show_expected_disconnected", null);
        } else if (TextUtils.equals(expected, "back_app")) {
            sendEvent(context, "ad_2_show_expected_app_getback", null);
        }
    }

    /**
     * The source is stored as given, so a null source is put into the map as a null value.
     */
    public static void reportShare(Context context, String source) {
        Map<String, String> params = getCountryParams(context);
        params.put("share_from", source);
        sendEvent(context, "share_0_platform", params);
    }

    /**
     * Success and failure are told apart by the event name, and the event carries no parameters.
     */
    public static void reportShareQrCodeLoad(Context context, boolean success) {
        String eventName;
        if (success) {
            eventName = "share_1_platform_qr_code_load_succ";
        } else {
            eventName = "share_1_platform_qr_code_load_fail";
        }
        sendEvent(context, eventName, null);
    }

    //评分显示
    public static void reportRatingShow(Context context, int type) {
        Map<String, String> params = new HashMap<>();

        // Type 1 is logged as "slidemenu", and every other type value, 0 and negatives included,
        // is logged as "conn_succ".
        if (type == 1) {
            params.put("show_on", "slidemenu");
        } else {
            params.put("show_on", "conn_succ");
        }

        // Goes to EventTracker directly, not through sendEvent.
        EventTracker.logEvent(context, "rating_2_show", params);
    }

    //评分评星级
    public static void reportRatingClick(Context context, int type, int clickCount) {

        String eventName;
        String show_on;

        Map<String, String> params = new HashMap<>();
        // Two events are sent: a type-specific one carrying country and the star grade, then a
        // generic rating_2_click that carries only the place.
        Map<String, String> params2 = getCountryParams(context);

        // As in reportRatingShow, only type 1 is the side bar, and any other value is treated as
        // the connection-success screen.
        if (type == 1) {
            eventName = "rating_2_show_sidebar_click";
            show_on = "slide_bar";
        } else {
            eventName = "rating_2_show_conn_succ_click";
            show_on = "conn_succ";
        }

        params2.put("grade", String.valueOf(clickCount));
        EventTracker.logEvent(context, eventName, params2);

        params.put("place", show_on);

        EventTracker.logEvent(context, "rating_2_click", params);
    }

    public static void reportVpnSettingOpen(Context context) {
        sendEvent(context, "vpn_setting", null);
    }

    /**
     * The division is done in float, so it never throws, and the upper bound of each range is
     * inclusive. For example, a rate of exactly 5.0 gives "0~5 kb/s".
     */
    private static String getSpeedRange(int timeInSecs, long traffic) {
        String speed;

        // Traffic is in bytes, so v is KiB per second: 10485760 bytes over 100 s gives 102.4 and
        // ">100 kb/s". A v of zero is "0~5 kb/s"; an infinite v from zero seconds, or NaN from 0/0,
        // fails every range test and also lands in ">100 kb/s".
        float v = (float) traffic / 1024 / timeInSecs;

        // A negative rate cannot occur here, because reportVpnConnectEnd and reportVpnConnectEnd3
        // drop negative durations, and traffic is never below zero in their bounds check.
        if (v >= 0.0f && v <= 5f) {
            speed = "0~5 kb/s";
        } else if (v > 5f && v <= 10) {
            speed = "5~10 kb/s";
        } else if (v > 10 && v <= 20) {
            speed = "10~20 kb/s";
        } else if (v > 20 && v <= 30) {
            speed = "20~30 kb/s";
        } else if (v > 30 && v <= 40) {
            speed = "30~40 kb/s";
        } else if (v > 40 && v <= 50) {
            speed = "40~50 kb/s";
        } else if (v > 50 && v <= 60) {
            speed = "50~60 kb/s";
        } else if (v > 60 && v <= 80) {
            speed = "60~80 kb/s";
        } else if (v > 80 && v <= 100) {
            speed = "80~100 kb/s";
        } else {
            speed = ">100 kb/s";
        }
        return speed;
    }

    /**
     * Gives the simple class name of the exception, without its package or message. For example, a
     * java.io.IOException gives "IOException", and a null exception gives "unknown", which matches
     * the fallback reason in getFailParams.
     */
    public static String getExceptionName(Exception e) {
        return e == null ? "unknown" : e.getClass().getSimpleName();
    }
}
