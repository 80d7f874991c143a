/*
 * Decides when to ask the user for a rating, using stored connection stats, the stored RateInfo
 * and remote display config from AdConfigManager. getRateInfo creates and saves defaults on first
 * use, and the save methods persist changes through SecureStore. shouldPromptRate combines a
 * success-rate gate, a version-update check, and canShowRatePrompt's count and interval limits.
 * After a new app version, the next shouldPromptRate call marks the version as seen and saves it,
 * so only that one call takes the update branch.
 */
package com.veltazo.secure.helper;

import android.content.Context;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.model.ShowInfo;

import java.util.Calendar;

import org.json.JSONObject;

public class RateManager {
    private static final String TAG = RateManager.class.getSimpleName();
    /**
     * Shared by all instances and overwritten by each constructor from the trigger config, falling
     * back to 5.
     */
    private static int minConnSucc = 5;
    private Context context;

    public RateManager(Context context) {
        this.context = context;
        if (AdConfigManager.getInstance().getTriggerTime() == null) {
            minConnSucc = 5;
        } else {
            minConnSucc = AdConfigManager.getInstance().getTriggerTime().getMin_limit_conn_succ();
        }

    }

    /**
     * 更新已读信息的版本
     */
    public void updateVersionInfo() {
        int versionCode = AppUtil.getIntVersionCode(context);
        RateInfo rateInfo = getRateInfo();
        // Setting version_last one below version_now makes isVersionUpdated true on the next
        // shouldPromptRate check.
        rateInfo.version_last = versionCode - 1;
        rateInfo.version_now = versionCode;

        saveRateInfo(rateInfo);
    }

    public void saveRateStar(int rate_star) {
        RateInfo rateInfo = getRateInfo();
        rateInfo.rate_star = rate_star;
        // Records the star rating with the current time; had_rate is not changed here.
        rateInfo.rate_date = System.currentTimeMillis();
        saveRateInfo(rateInfo);
    }

    public void saveRateInfo(RateInfo rateInfo) {
        SecureStore.setRateInfo(context, rateInfo);
    }


    /**
     * 获取评分信息
     *
     * @return 返回评分信息
     */
    public RateInfo getRateInfo() {
        // The first read creates and persists defaults, not yet rated.
        RateInfo rateInfo = SecureStore.getRateInfo(context);
        if (rateInfo == null) {
            rateInfo = new RateInfo();
            rateInfo.rate_date = System.currentTimeMillis();
            rateInfo.version_last = AppUtil.getIntVersionCode(context);
            rateInfo.version_now = rateInfo.version_last;
            //未评分
            rateInfo.rate_star = RateInfo.RATE_STAR_NON;
            rateInfo.had_rate = false;
            saveRateInfo(rateInfo);
        }

        return rateInfo;
    }


    /**
     * 是否需要显示评分对话框
     *
     * @return true 显示，false 不显示
     */
    public boolean shouldPromptRate(int rate_star) {
        // 不符合条件，不进行展示
        if (rate_star < 0) {
            return false;
        }

        // The argument is compared against minConnSucc: with the default of 5, values 0 through 5
        // continue.
        if (rate_star > minConnSucc) {
            return false;
        }

        //成功率检查
        ConnectInfo connectInfo = SecureStore.getConnectInfo(context);
        if (connectInfo == null) {
            return false;
        }
        // Requiring at least two successes also keeps the ratio's divisor above zero. Example: 8
        // successes and 2 failures give 0.8 and continue; 7 and 3 give 0.7 and stop.
        if (connectInfo.conn_succ_time <= 1) {
            return false;
        }

        // 连接成功率低于 80% 时不显示
        if ((connectInfo.conn_succ_time * 1.0f /
                (connectInfo.conn_succ_time + connectInfo.conn_fail_time)) < 0.8f) {
            return false;
        }

        RateInfo rateInfo = getRateInfo();
        int low_rate_star;
        // Stars below low_rate_star (default 5, otherwise the config's go_to_play value) count as
        // a low rating, which may be asked about again.
        if (AdConfigManager.getInstance().getTriggerTime() == null) {
            low_rate_star = 5;
        } else {
            low_rate_star = AdConfigManager.getInstance().getTriggerTime().getGo_to_play();
        }

        int star = rateInfo.rate_star;
        boolean need_show;
        // After an update, a user who never rated is shown the prompt unless the config sets total
        // to 0, with no interval or count check; a missing config also shows it.
        if (isVersionUpdated(rateInfo)) {
            //disable old version info
            rateInfo.version_last = rateInfo.version_now;
            //update version info
            saveRateInfo(rateInfo);
            if (rateInfo.had_rate) {
                if (star < low_rate_star) {
                    need_show = canShowRatePrompt(star, low_rate_star);
                } else {
                    need_show = false;
                }
            } else {
                JSONObject jsonObject = AdConfigManager.getInstance().getRateShowConfig();
                if (jsonObject == null) {
                    need_show = true;
                } else {
                    need_show = jsonObject.optInt("total", 1) != 0;
                }
            }

        } else {
            if (rateInfo.had_rate) {
                //上次评分星级小于需要跳转Play商店的最低星级时,继续按规则显示评分对话框
                if (star < low_rate_star) {
                    need_show = canShowRatePrompt(star, low_rate_star);
                } else {
                    need_show = false;
                }
            } else {
                need_show = canShowRatePrompt(star, low_rate_star);

            }
        }

        return need_show;
    }


    /**
     * 新旧版本是否不一致
     *
     * @param info 评分对象
     * @return 如果新旧版本不一致，并且新版本大于旧版本，则返回 true
     */
    private boolean isVersionUpdated(RateInfo info) {
        // The inequality check is implied by the greater-than check; a downgrade returns false.
        return info != null && info.version_last != info.version_now &&
                info.version_now > info.version_last;
    }

    /**
     * 按配置的显示次数和时间间隔判断是否可以显示评分提示
     *
     * @return true 满足，false 不满足
     */
    private boolean canShowRatePrompt(int star, int low_rate_star) {
        JSONObject jsonObject = AdConfigManager.getInstance().getRateShowConfig();
        // Unlike the update branch of shouldPromptRate, a missing or empty config here means no
        // prompt.
        if (jsonObject == null || jsonObject.length() <= 0) { //read error
            return false;
        }
        int total = jsonObject.optInt("total", 1); //展示次数
        int interval;
        // Unrated or high ratings use interval (default 48); a low rating uses low_rate_interval
        // (default 24). Both are passed with the hour field.
        if (star == RateInfo.RATE_STAR_NON || star >= low_rate_star) {
            interval = jsonObject.optInt("interval", 48);
        } else {
            interval = jsonObject.optInt("low_rate_interval", 24);
        }

        ShowInfo rateShowInfo = SecureStore.getRateUsShowInfo(context);
        //是否满足需要展示的条件
        //如果临界展示的值为小于0,不限次数
        //如果是0,则不展示
        if (total < 0) {
            //总显示次数小于0,不限次数,只按间隔显示
            if (rateShowInfo == null) {
                return true;
            }
            return DateUtil.lastTimeIsBeforeNow(rateShowInfo.show_date, Calendar.HOUR_OF_DAY, interval);
        } else if (total == 0) {
            //总显示次数为0,不需要显示
            return false;
        } else {
            //总显示次数>0,已显示次数小于总次数时按间隔显示
            if (rateShowInfo == null) {
                return true;
            }
            // Example: total 3 with show_time 2 still checks the interval; show_time 3 returns
            // false.
            if (rateShowInfo.show_time < total) {
                return DateUtil.lastTimeIsBeforeNow(rateShowInfo.show_date, Calendar.HOUR_OF_DAY, interval);
            }
            return false;
        }
    }


}
