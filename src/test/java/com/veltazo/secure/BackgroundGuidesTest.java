/*
 * Covers the app going to the background while connected, and the guide tips after connects. The
 * first test marks the server's ping as not done and the last server refresh as two hours old,
 * stops the main screen, and waits for a new ping, a fresh refresh and a preloaded back_app ad. It
 * then fakes a 61-second absence and expects a loading dialog that closes once the back ad's show
 * is reported. The second test uses a 30-second absence and expects no dialog. The third finds the
 * guide overlay among the content view's children and checks its tip text after the first and
 * third connects.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.selbelix.library.ad.AdManager;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.activity.ServicesActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.dialog.LoadingDialog;
import com.veltazo.secure.vpn.VpnManager;

import org.junit.Test;

import java.io.File;

/**
 * J14 Background and return, J17 Guides.
 */
public class BackgroundGuidesTest extends AppTestBase {

    @Test
    public void inTheBackgroundTheAppRepingsRefetchesAndPreloadsThenTheReturnShowsTheBackAd() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        VpnManager vpn = VpnManager.peekInstance();
        // A delay of −1 marks the ping as not done, so the wait below sees the background ping set
        // it to 0 or more.
        vpn.getCurrentServer().server.setPingDelay(-1);
        // Two hours is 7,200,000 ms before now, so the stored refresh counts as old.
        long stale = System.currentTimeMillis() - 2 * 3600000L;
        SecureStore.setVpnRefreshSucceedTime(activity, stale);

        // Pause, then stop, in lifecycle order, to put the app into the background.
        mainScreen.pause().stop();
        // Up to 40 seconds for all three results; each alone could land first.
        waitFor("the background work", 40, () -> vpn.getCurrentServer().server.getPingDelay() >= 0
                && SecureStore.getVpnRefreshSucceedTime(activity) > stale
                && AdManager.getFirstLoadedAd("back_app") != null);
        assertTrue(new File(activity.getFilesDir(), "isp_info").exists());

        // Away for longer than back_switch_time.
        setField(app(), "lastActiveTime", System.currentTimeMillis() - 61000);
        mainScreen.start().resume();
        // Read right after the resume, before any looper step, so the dialog must already be
        // showing.
        LoadingDialog loading = showingDialog(LoadingDialog.class);
        assertTrue(loading != null);
        waitFor("the back ad", 3, () -> !loading.isShowing()
                && analytics().contains("agent ad_2_show_expected_app_getback"));
    }

    @Test
    public void aShortAbsenceShowsNothingOnReturn() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        mainScreen.pause().stop();
        waitFor("the back_app preload", 12, () -> AdManager.getFirstLoadedAd("back_app") != null);
        // A 30-second absence, half of the 61 seconds used above, is too short for the back ad.
        setField(app(), "lastActiveTime", System.currentTimeMillis() - 30000);
        mainScreen.start().resume();
        assertNull(showingDialog(LoadingDialog.class));
    }

    @Test
    public void theFirstConnectGuidesToTheServersAndTheThirdToTheSettings() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        waitFor("the server guide", 5, () -> guide(activity) != null);
        assertEquals(activity.getString(R.string.tip_guide_server), guide(activity));
        // A tap on the guide closes it and reaches the server icon under it.
        guideView(activity).performClick();
        assertNull(guide(activity));
        waitFor("the server list", 2, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ServicesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        VpnManager vpn = VpnManager.peekInstance();
        vpn.disconnect();
        waitFor("the disconnect", 5, () -> !vpn.isServiceConnected());
        // Adds one more recorded success to the first connect, so the connect below is the third.
        SecureStore.recordConnectResult(activity, null, System.currentTimeMillis(), true);
        connect(activity);
        waitFor("the settings guide", 5, () -> activity.getString(R.string.tip_guide_vpn_setting).equals(guide(activity)));
        // Back closes the settings guide, as the tap closed the server guide.
        activity.onBackPressed();
        assertNull(guide(activity));
    }

    /**
     * Returns the first visible MaterialIntroView among the content view's children, or null when
     * no guide is showing.
     */
    private static ViewGroup guideView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof MaterialIntroView && child.getVisibility() == View.VISIBLE) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    private static String guide(MainActivity activity) {
        ViewGroup guide = guideView(activity);
        // The overlay's first child is read as the tip's TextView.
        return guide == null ? null : ((TextView) guide.getChildAt(0)).getText().toString();
    }
}
