/*
 * Builds and launches a plain-text share of the URL from SecureHelper.buildShareUrl, and decides
 * whether to prompt the user to share. shouldShowShare gates on the prompt count and the stored
 * connection stats. isShareIntervalPassed then applies the remote total and interval limits, with
 * the same rules RateManager uses for rating prompts.
 */
package com.veltazo.secure.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.model.ShowInfo;

import java.util.Calendar;

import org.json.JSONObject;

public class ShareHelper {

    /**
     * Upper bound for promptCount: values 0 through 5 are accepted.
     */
    private static int maxPromptCount = 5;


    /**
     * 调起系统分享
     *
     * @param context 上下文
     * @param country 国家
     * @param source  来源
     */
    public static boolean shareText(Context context, String country, String source,
                                    @StringRes int titleId) {
        // The share URL is sent as EXTRA_TEXT inside a chooser titled by titleId.
        Intent shareIntent = buildShareIntent(context, country, source);

        try {
            context.startActivity(Intent.createChooser(shareIntent,
                    context.getString(titleId)));
            // Returns false instead of throwing when no activity can handle the chooser intent.
            return true;
        } catch (ActivityNotFoundException ignored) {
        }

        return false;
    }

    public static Intent buildShareIntent(Context context, String country, String source) {
        String url = SecureHelper.buildShareUrl(context, country, source);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }


    /**
     * 是否需要显示分享提示
     *
     * @param promptCount 提示次数
     * @return true 显示，false 不显示
     */
    public static boolean shouldShowShare(Context context, int promptCount) {
        if (promptCount < 0 || promptCount > maxPromptCount) {
            return false;
        }

        ConnectInfo connectInfo = SecureStore.getConnectInfo(context);
        if (connectInfo == null) {
            return false;
        }

        //连接成功数
        if (connectInfo.conn_succ_time < 3) {
            return false;
        }

        //成功率不低于80%
        float connectSuccessRate = (connectInfo.conn_succ_time * 1.0f /
                (connectInfo.conn_succ_time + connectInfo.conn_fail_time));

        // At least three successes are needed, which also keeps the divisor nonzero. Example: 4
        // successes and 1 failure give 0.8 and pass; 3 and 1 give 0.75 and fail.
        if (connectSuccessRate < 0.8f) {
            return false;
        }

        return isShareIntervalPassed(context);
    }

    /**
     * 分享时间间隔是否满足设定的时间间隔
     *
     * @return 如果满时时间间隔，则返回 true
     */
    private static boolean isShareIntervalPassed(Context context) {
        JSONObject jsonObject = AdConfigManager.getInstance().getShareFriendConfig();
        // A missing or empty config blocks the prompt; a config without total is treated as total
        // 1.
        if (jsonObject == null || jsonObject.length() <= 0) { //read error
            return false;
        }
        int total = jsonObject.optInt("total", 1); //展示次数
        int interval = jsonObject.optInt("interval", 96);
        // A negative total means no count limit, zero disables the prompt, and a positive total
        // allows up to that many shows. Each show is gated by interval (default 96) in the hour
        // field. No stored ShowInfo means the prompt was never shown, so it is allowed.
        ShowInfo shareFriendShowInfo = SecureStore.getShareFriendShowInfo(context);
        //是否满足需要展示的条件
        //如果临界展示的值为小于0,不限次数
        //如果是0,则不展示
        if (total < 0) {
            //总显示次数小于0,不限次数,只按间隔显示
            if (shareFriendShowInfo == null) {
                return true;
            }
            return DateUtil.lastTimeIsBeforeNow(shareFriendShowInfo.show_date, Calendar.HOUR_OF_DAY,
                    interval);
        } else if (total == 0) {
            //总显示次数为0,不需要显示
            return false;
        } else {
            //总显示次数>0,已显示次数小于总次数时按间隔显示
            if (shareFriendShowInfo == null) {
                return true;
            }
            if (shareFriendShowInfo.show_time < total) {
                return DateUtil.lastTimeIsBeforeNow(shareFriendShowInfo.show_date, Calendar.HOUR_OF_DAY,
                        interval);
            }
            return false;
        }
    }

}
