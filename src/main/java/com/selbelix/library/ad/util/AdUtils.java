/*
 * Helpers for the ad library: a package-install check, event reporting with placement, platform
 * and user type, date helpers, and a per-day show counter kept as JSON in preferences.
 * recordShow() reads the ad_info string, updates the entry for the ad's type using getTodayDate()
 * and getAdType(), and writes it back. loadAdInfo() parses the same string for readers.
 * isExpired() compares a stored time, optionally shifted by a Calendar field, with the current
 * time.
 */
package com.selbelix.library.ad.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbelix.lib.stat.StatReporter;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {
    private static boolean isPackageInstalled(Context context, String packageName){
        boolean installed;
        try {
            PackageInfo packageInfo;
            // getPackageInfo throws for a package that is not installed, and the catch turns that
            // into false.
            synchronized (context){
                 packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            }
            installed = packageInfo != null;
        } catch(Exception e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isFacebookInstalled(Context context){
        return isPackageInstalled(context, "com.facebook.katana") || isPackageInstalled(context, "com.facebook.orca");
    }

    public static void reportEvent(Context context, String event, String placement, String platform) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ad_placement", placement);
        params.put("ad_platform", platform);
        // userType comes from the shared AdConfigManager singleton, so every event carries the
        // same new-user value.
        params.put("is_new_user", AdConfigManager.getInstance().userType);
        StatReporter.logEvent(context, event, params);
    }

    private static String formatTime(long time, @Nullable String pattern) {
        String usePattern = TextUtils.isEmpty(pattern) ? "yyyy-MM-dd HH:mm:ss" : pattern;
        // Locale.US fixes the digits and names in the output whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(usePattern, Locale.US);
        String result;
        try {
            result = sdf.format(time);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static int getTodayDate() {
        int result = 0;
        try {
            // yyyyMMdd gives an eight-digit number that fits in an int, and later days compare as
            // larger numbers. An empty format result makes parseInt throw.
            result = Integer.parseInt(formatTime(System.currentTimeMillis(), "yyyyMMdd"));
        } catch (Exception e) {
            // falls back to 0 when the date cannot be parsed
        }
        return result;
    }

    /**
     * window is a Calendar field index and number is how many units of it to add. A value of -1 in
     * either means the raw time is compared. Example: a time at 10:00 with HOUR_OF_DAY and 2
     * becomes 12:00, and the result is true only once now is after 12:00.
     */
    public static boolean isExpired(long timeInMillis, int window, int number){
        // A zero time is never treated as expired.
        if (timeInMillis == 0){
            return false;
        }
        boolean result;

        Calendar time = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        if(window == -1 || number == -1){
            time.setTimeInMillis(timeInMillis);
            result = time.before(now);
        }else{
            time.setTimeInMillis(timeInMillis);
            // Calendar is lenient by default, so adding past the field's range carries into the
            // next unit. For example, hour 23 plus 2 lands at hour 1 of the next day.
            time.set(window, time.get(window) + number);

            now.setTimeInMillis(System.currentTimeMillis());
            result = time.before(now);
        }
        return  result;
    }

    public static JSONObject loadAdInfo(Context context) {
        // Stays null when nothing is stored or the stored text is not valid JSON, so callers must
        // handle null.
        JSONObject jsonObject = null;
        String jsonStr = AdPrefs.getValue(context, null, "ad_info", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Stored shape: ad_info holds one object per ad type. Each object has date, the placement name
     * mapped to its last show time, and placement_show_time mapped to that day's count.
     */
    public static void recordShow(Context context, BaseAd ad){
        if (context == null) {
            return;
        }
        try {
            String showCountKey = ad.getPlaceName() + "_show_time";
            String jsonKey = getAdType(ad);

            String jsonStr = AdPrefs.getValue(context, null, "ad_info", "");
            int today = AdUtils.getTodayDate();
            String placeName = ad.getPlaceName();
            long timeInMillis = System.currentTimeMillis();
            int showCount = 1;

            JSONObject json;
            JSONObject adLimitInfo;

            if (TextUtils.isEmpty(jsonStr)) {
                json = new JSONObject();
                adLimitInfo = new JSONObject();
            } else {
                json = new JSONObject(jsonStr);
                adLimitInfo = json.optJSONObject(jsonKey);

                // A missing or empty type entry starts fresh with a count of 1.
                if (adLimitInfo == null || adLimitInfo.length() <= 0) {
                    adLimitInfo = new JSONObject();
                } else {
                    // getInt throws if the entry has no date. The outer catch swallows the
                    // exception and nothing is saved.
                    int lastDate = adLimitInfo.getInt("date");
                    if (today == lastDate) {
                        showCount = adLimitInfo.optInt(showCountKey, 0) + 1;
                    } else {
                        // On a new day the whole type entry is replaced, which drops the counts
                        // and times of every placement of that type. Example: two shows today give
                        // a count of 2, and the first show tomorrow writes a count of 1.
                        adLimitInfo = new JSONObject();
                    }
                }
            }
            adLimitInfo.put("date", today);
            adLimitInfo.put(placeName, timeInMillis);
            adLimitInfo.put(showCountKey, showCount);
            json.put(jsonKey, adLimitInfo);

            AdPrefs.putValue(context, null, "ad_info", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAdType(BaseAd ad) {
        // The result is the key under which recordShow stores counts, so native and full-screen
        // ads are counted separately.
        return ad instanceof BaseNativeAd ? "native_ad" : "full_ad";
    }
}
