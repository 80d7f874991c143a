/*
 * Walks RateManager.shouldPromptRate and ShareHelper.shouldShowShare through the connect history
 * that SecureStore.recordConnectResult keeps, and through ShowInfo records saved under
 * rate_us_show_info and share_friend_show_info. Within each test the history only grows, so every
 * assertion rests on the counts the earlier steps left.
 */
package com.veltazo.secure.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veltazo.lib.utils.PreferUtil;
import com.veltazo.secure.AppTestBase;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.model.ShowInfo;

import org.junit.Test;

/**
 * When the rating prompt and the share invite may follow a connect
 * (rate_show_config total 1, interval 48 h, low_rate_interval 24 h; share_friend_config total 1,
 * interval 96 h; go_to_play 5; min_limit_conn_succ 30).
 */
public class PromptRulesTest extends AppTestBase {

    /**
     * Records good successes, then bad failures.
     */
    private static void connects(Context context, int good, int bad) {
        for (int i = 0; i < good; i++) SecureStore.recordConnectResult(context, null, 0, true);
        for (int i = 0; i < bad; i++) SecureStore.recordConnectResult(context, null, 0, false);
    }

    /**
     * Saves a ShowInfo as if the prompt had been shown that many times, the last one that many
     * hours ago; the long literal keeps hours times 3600000 ms out of int overflow.
     */
    private static void shownHoursAgo(Context context, String key, int times, int hours) {
        ShowInfo info = new ShowInfo();
        info.show_time = times;
        info.show_date = System.currentTimeMillis() - hours * 3600000L;
        PreferUtil.saveStringValue(context, null, key, info.toString());
    }

    @Test
    public void theRatePromptNeedsGoodConnectsAndRespectsRatingsAndIntervals() {
        Context context = app();
        RateManager rate = new RateManager(context);
        // One good connect is too few, then 2 of 3 is 67%, under 80%. After 3 more, 5 of 6 is 83%,
        // so only the argument decides: -1 and 31 fall outside 0 to 30.
        assertFalse("no connect yet", rate.shouldPromptRate(3));
        connects(context, 1, 0);
        assertFalse("a single success", rate.shouldPromptRate(3));
        connects(context, 1, 1);
        assertFalse("two of three is below 80%", rate.shouldPromptRate(3));
        connects(context, 3, 0);
        assertFalse("a negative value", rate.shouldPromptRate(-1));
        assertFalse("above min_limit_conn_succ", rate.shouldPromptRate(31));
        assertTrue("never asked", rate.shouldPromptRate(3));

        // One showing an hour ago already uses up total 1.
        shownHoursAgo(context, "rate_us_show_info", 1, 1);
        assertFalse("asked as often as total allows", rate.shouldPromptRate(3));

        RateInfo low = rate.getRateInfo();
        low.had_rate = true;
        low.rate_star = 2;
        rate.saveRateInfo(low);
        // Clearing the show info removes the count, leaving only the rating: 2 stars is asked
        // again, 5 stars never.
        PreferUtil.saveStringValue(context, null, "rate_us_show_info", "");
        assertTrue("a low rating is asked again", rate.shouldPromptRate(3));
        low.rate_star = 5;
        rate.saveRateInfo(low);
        assertFalse("a top rating is never asked again", rate.shouldPromptRate(3));

        low.had_rate = false;
        // version_last one below version_now marks an update; the unrated user is asked although
        // total 1 is used, and the second call finds that update already handled.
        low.version_last = low.version_now - 1;
        rate.saveRateInfo(low);
        shownHoursAgo(context, "rate_us_show_info", 1, 1);
        assertTrue("an update asks an unrated user whatever the count", rate.shouldPromptRate(3));
        assertFalse("but only once per update", rate.shouldPromptRate(3));
    }

    @Test
    public void theShareInviteNeedsThreeGoodConnectsAndItsInterval() {
        Context context = app();
        // 2 good connects are under three successes; after 2 good and 1 bad, 4 of 5 is exactly 80%
        // and passes, while 6 lies outside 0 to 5.
        connects(context, 2, 0);
        assertFalse("two successes", ShareHelper.shouldShowShare(context, 1));
        connects(context, 2, 1);
        assertFalse("a count outside 0 to 5", ShareHelper.shouldShowShare(context, 6));
        assertTrue("four of five is 80%", ShareHelper.shouldShowShare(context, 1));
        // One more failure gives 4 of 6, 67%.
        connects(context, 0, 1);
        assertFalse("four of six", ShareHelper.shouldShowShare(context, 1));
        connects(context, 10, 0);
        // 10 more successes give 14 of 16, about 88%, and 100 h since the last showing exceeds 96
        // h, so only total 1 blocks it.
        shownHoursAgo(context, "share_friend_show_info", 1, 100);
        assertFalse("shown as often as total allows", ShareHelper.shouldShowShare(context, 1));
    }
}
