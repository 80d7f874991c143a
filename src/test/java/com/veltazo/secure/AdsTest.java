/*
 * Drives three ad placements through the running app. With no active network, the splash fills its
 * ad container with a native ad view and counts one start_app show. After three recorded
 * successful connects and both icon taps, a resume loads the vpn_conn_succ interstitial, and a
 * connect shows it and then the rate prompt. A direct show request lets the house ads of two
 * placements load their content. Every check follows a waitFor from AppTestBase, because the app's
 * work only happens while that method pumps the main looper and the services.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.content.FullAdLoader;
import com.selbelix.library.ad.content.NativeAdLoader;
import com.selbelix.library.ad.util.AdUtils;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.dialog.RateUsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J13: the ad placements of the shipped ad_config_v2, with the ad SDK stand-ins and house ads.
 */
public class AdsTest extends AppTestBase {

    @Test
    public void offlineTheSplashShowsTheStartAppNativeAd() throws Exception {
        // The config is awaited while the network is still reported, and the network is cleared
        // only afterwards, so the fetch completes before the app sees itself offline.
        awaitRemoteConfig();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the app consider itself offline at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout container = activity.findViewById(R.id.ad_container);
        // The check needs exactly one child, the ad view itself. Three seconds means 30 waitFor
        // slices of 100 ms of looper time.
        waitFor("the start ad", 3, () -> container.getVisibility() == View.VISIBLE && container.getChildCount() == 1);

        assertTrue(container.getChildAt(0) instanceof NativeContentAdView);
        assertEquals("Placeholder ad", ((TextView) container.findViewById(R.id.ad_title)).getText().toString());
        // The show counter lives in the persisted ad info JSON under native_ad, and a single
        // splash show leaves it at 1.
        assertEquals(1, AdUtils.loadAdInfo(activity).getJSONObject("native_ad").getInt("start_app_show_time"));
    }

    @Test
    public void afterAConnectTheInterstitialShowsAndItsCloseLeadsToTheRatePrompt() throws Exception {
        MainActivity activity = startMainScreen();
        // This stored history, the two icon taps and three successful connects, is written before
        // the resume below, so the placement load triggered on resume sees it.
        SecureStore.setTapServerIcon(activity, true);
        SecureStore.setTapMenuIcon(activity, true);
        for (int i = 0; i < 3; i++) {
            // A null server, the current time and success true each time, giving three successes.
            SecureStore.recordConnectResult(activity, null, System.currentTimeMillis(), true);
        }
        // Back on the main screen the vpn_conn_succ placement is loaded.
        mainScreen.pause().resume();
        // Two seconds, or 20 slices, for the resume to finish loading the vpn_conn_succ ad.
        waitFor("the interstitial", 2, () -> AdManager.getFirstLoadedAd("vpn_conn_succ") != null);

        connect(activity);
        waitFor("the rate prompt", 5, () -> showingDialog(RateUsDialog.class) != null);
        // The connect showed the interstitial exactly once, so its full_ad counter reads 1.
        assertEquals(1, AdUtils.loadAdInfo(activity).getJSONObject("full_ad").getInt("vpn_conn_succ_show_time"));
    }

    @Test
    public void houseAdsLoadTheirImagesFromTheHomeAdEntries() throws Exception {
        MainActivity activity = startMainScreen();
        // The show request comes with no connect made, so the wait below depends only on both
        // house ads reaching ready.
        AdManager.showAd(activity, "vpn_conn_succ");
        waitFor("the house ads", 10, () -> houseAd("start_app", NativeAdLoader.class).isReady()
                && houseAd("vpn_conn_succ", FullAdLoader.class).isReady());
        NativeAdLoader nativeHome = houseAd("start_app", NativeAdLoader.class);
        assertEquals("Veltazo Browser", nativeHome.getTitle());
        assertNotNull(nativeHome.getIcon());
        assertEquals("https://play.google.com/store/apps/details?id=com.veltazo.browser", nativeHome.getClickUrl());
    }

    /**
     * Returns the first ad of the placement that is an instance of the type. If none matches, it
     * throws an AssertionError naming the placement, and inside a waitFor condition that error
     * escapes at once rather than counting as a false poll.
     */
    private static <T extends BaseAd> T houseAd(String placement, Class<T> type) {
        for (BaseAd ad : AdManager.getAdPlacements().get(placement).getAds()) {
            if (type.isInstance(ad)) {
                return type.cast(ad);
            }
        }
        throw new AssertionError(placement);
    }
}
