/*
 * Uses the ad config shipped with the app to check AdManager end to end. It covers which
 * placements and units are built for new and regular users, how a NativeAdLoader handles a second
 * load, which loaded ad tryShowAd hands over, and how checkShowLimit reads the counters stored
 * under ad_info. A last test reads the splash trigger interval through AdHelper.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.admob.AdmobFullAd;
import com.selbelix.library.ad.admob.AdmobNativeAd;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.content.AdItem;
import com.selbelix.library.ad.content.NativeAdLoader;
import com.selbelix.library.ad.listener.AdListener2;
import com.selbelix.library.ad.util.AdPrefs;
import com.selbelix.library.ad.util.AdUtils;
import com.veltazo.lib.utils.PreferUtil;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.model.NewUser;
import com.veltazo.secure.util.ad.AdHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The placements built from the shipped ad_config_v2, the choice among loaded ads and the show
 * limits of ad_limit.
 */
public class AdRulesTest extends AppTestBase {

    @Test
    public void newUsersGetTheFreshUnitsAndOldUsersTheRegularOnes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdManager.loadAdPlacements(activity, true);
        assertEquals(4, AdManager.getAdPlacements().size());
        List<BaseAd> start = AdManager.getAdPlacements().get("start_app").getAds();
        // Ads keep config order: the native unit first, then the house-ad loader.
        assertTrue(start.get(0) instanceof AdmobNativeAd);
        assertEquals("ca-app-pub-0000000000000000/0000000002", start.get(0).getAdUnitId());
        assertTrue(start.get(1) instanceof NativeAdLoader);
        // A second load while the first waits for its images leaves that one running alone.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AdItem house = new AdItem();
            house.setIconUrl("http://127.0.0.1:" + silent.getLocalPort() + "/icon.png");
            house.setImageUrl(house.getIconUrl());
            setField(AdConfigManager.getInstance(), "homeAds", Arrays.asList(house));
            start.get(1).load();
            start.get(1).load();
            assertTrue(start.get(1).isLoading());
        }
        // Closing the socket ends the pending download, after which the loader stops loading.
        waitFor("the house ad", 5, () -> !start.get(1).isLoading());

        AdManager.loadAdPlacements(activity, false);
        // With false, start_app gets the regular unit instead of the new-user unit checked above.
        assertEquals("ca-app-pub-0000000000000000/0000000001",
                AdManager.getAdPlacements().get("start_app").getAds().get(0).getAdUnitId());
        assertEquals(3, AdManager.getAdPlacements().get("vpn_disconnect").getAds().size());

        // A user is new to the ads for three hours, and to the reports for a day.
        NewUser installed = new NewUser();
        // Installed five hours ago: past the three-hour short period, but inside the one-day long
        // one.
        installed.installTime = System.currentTimeMillis() - 5 * 3600000L;
        // new_user holds the NewUser's toString, which SecureStore reads back.
        PreferUtil.saveStringValue(activity, null, "new_user", installed.toString());
        assertFalse(SecureStore.isShortPeriodNewUser(activity));
        assertTrue(SecureStore.isLongPeriodNewUser(activity));

        // Placements whose names have no id_config add no ad.
        setField(AdConfigManager.getInstance(), "adConfigJson",
                new JSONObject("{\"ad_placement\":{\"start_app\":{\"enable\":true,\"config\":[\"a\"]}}}"));
        // The placement still exists, but its ad list is empty.
        assertTrue(AdConfigManager.getInstance().loadAdPlacements(activity, false).get("start_app").getAds().isEmpty());
    }

    @Test
    public void theFirstReadyAdInConfigOrderIsShownUnlessThePlacementIsOff() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdManager.loadAdPlacements(activity, false);
        final BaseAd[] handedOver = new BaseAd[1];
        AdListener2 listener = new AdListener2() {
            @Override
            public void onAdLoaded(BaseAd ad) {
                handedOver[0] = ad;
            }

            @Override
            public void onNativeAdLoaded(BaseNativeAd nativeAd) {
                handedOver[0] = nativeAd;
            }
        };
        // Nothing is loaded yet, so tryShowAd returns false.
        assertFalse(AdManager.tryShowAd("vpn_conn_succ", listener));

        // showAd starts loading both placements, and waitFor polls for up to two seconds until
        // each has a loaded ad.
        AdManager.showAd(activity, "vpn_conn_succ");
        AdManager.showAd(activity, "vpn_disconnect");
        waitFor("the ads", 2, () -> AdManager.getFirstLoadedAd("vpn_disconnect") != null
                && AdManager.getFirstLoadedAd("vpn_conn_succ") != null);
        assertTrue(AdManager.tryShowAd("vpn_conn_succ", listener));
        // The first ready ad of vpn_conn_succ is an AdmobFullAd.
        assertTrue(handedOver[0] instanceof AdmobFullAd);
        assertTrue(AdManager.tryShowAd("vpn_disconnect", listener));
        // assertSame shows that the first ad in config order was handed over itself, not a later
        // one.
        assertSame(AdManager.getAdPlacements().get("vpn_disconnect").getAds().get(0), handedOver[0]);

        handedOver[0] = null;
        // With the placement off, tryShowAd refuses even though an ad is loaded, and the listener
        // is not called.
        AdManager.getAdPlacements().get("vpn_disconnect").setEnable(false);
        assertFalse(AdManager.tryShowAd("vpn_disconnect", listener));
        assertNull(handedOver[0]);
    }

    @Test
    public void showLimitsCountPerDayAndKeepTheInterval() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdManager.loadAdPlacements(activity, false);
        BaseAd ad = AdManager.getAdPlacements().get("start_app").getAds().get(0);
        // An ad with no recorded show passes.
        assertTrue(ad.checkShowLimit(activity, ad));

        // recordShow stores the show time under native_ad in ad_info, keyed by the placement name.
        ad.recordShow(activity, ad);
        assertFalse("within the 30 s interval", ad.checkShowLimit(activity, ad));
        JSONObject info = AdUtils.loadAdInfo(activity);
        // Moving the stored time back 31 s, one second past the 30 s interval, lets the next check
        // pass.
        info.getJSONObject("native_ad").put("start_app", System.currentTimeMillis() - 31000);
        AdPrefs.putValue(activity, null, "ad_info", info.toString());
        assertTrue("after the interval", ad.checkShowLimit(activity, ad));

        // With the interval passed, the count of 10 alone blocks the show.
        info.getJSONObject("native_ad").put("start_app_show_time", 10);
        AdPrefs.putValue(activity, null, "ad_info", info.toString());
        assertFalse("ten shows today", ad.checkShowLimit(activity, ad));

        // An earlier stored date puts the count on another day, so it no longer applies, and the
        // next recordShow starts it again at 1.
        info.getJSONObject("native_ad").put("date", 20170101);
        AdPrefs.putValue(activity, null, "ad_info", info.toString());
        assertTrue("another day", ad.checkShowLimit(activity, ad));
        ad.recordShow(activity, ad);
        assertEquals(1, AdUtils.loadAdInfo(activity).getJSONObject("native_ad").getInt("start_app_show_time"));
        // With -1 as the interval, a time one minute old counts as expired.
        assertTrue("no interval", AdUtils.isExpired(System.currentTimeMillis() - 60000, Calendar.SECOND, -1));
    }

    @Test
    public void theSplashAdWaitsForItsTriggerIntervalAfterAShow() {
        // ad_trigger_time start_app is 60 s.
        PreferUtil.saveStringValue(app(), null, "ad_show_start_app_result",
                "{\"isSuccess\":true,\"time\":" + (System.currentTimeMillis() - 10000) + "}");
        // A successful show 10 s ago is still inside the 60 s trigger interval.
        assertFalse(new AdHelper(app()).canShowStartApp());
        PreferUtil.saveStringValue(app(), null, "ad_show_start_app_result",
                "{\"isSuccess\":true,\"time\":" + (System.currentTimeMillis() - 61000) + "}");
        // 61 s ago is past the interval, so the splash ad may show again.
        assertTrue(new AdHelper(app()).canShowStartApp());
    }
}
