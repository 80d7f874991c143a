/*
 * Connects through the main screen's button in manual mode with a chosen server, and reads which
 * host SignalHelper's VPN configuration ended up with. One test checks the fallbacks when the
 * chosen server is missing from the list. The other makes the check after connecting fail and
 * records every host tried until the status becomes FAIL.
 */
package com.veltazo.secure.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.secure.AppTestBase;
import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.vpn.model.VpnServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * Which server a connect takes, and which ones it falls back to, by mode.
 */
public class VpnManagerRulesTest extends AppTestBase {

    /**
     * Delay 10, load 0, running and not VIP; only country, area and IP vary.
     */
    private static VpnServer chosen(String country, String area, String ip) {
        VpnServer server = new VpnServer();
        server.server = ServerSelectorTest.server(country, area, ip, 10, 0, true, false);
        return server;
    }

    /**
     * Returns the host in use once connected, then disconnects and waits until the service is
     * down, so a later call does not find it still connected.
     */
    private static String connectTo(MainActivity activity, VpnServer choice) throws Exception {
        VpnManager vpn = VpnManager.peekInstance();
        vpn.setMode(VpnManager.MODE_MANUAL);
        vpn.setCurrentServer(choice);
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect).performClick();
        waitFor("the connect", 20, vpn::isConnected);
        String host = SignalHelper.getInstance().getVpnConfig().host;
        vpn.disconnect();
        waitFor("the disconnect", 5, () -> !vpn.isServiceConnected());
        return host;
    }

    @Test
    public void aManualChoiceGoneFromTheListFallsBackToItsCountryElseTheBest() throws Exception {
        MainActivity activity = startMainScreen();
        // Gone from the list, but its country is there: the best server of that country.
        String german = connectTo(activity, chosen("DE", "", "127.0.0.99"));
        assertEquals("127.0.0.21", german);
        // Neither: the best of all.
        String best = ServerSelector.getBestVpnServer(VpnManager.peekInstance().getServiceList()).server.getIp();
        // The expected host comes from getBestVpnServer on the same list, so the check follows
        // whichever server ranks best rather than a fixed address.
        assertEquals(best, connectTo(activity, chosen("FR", "Paris", "127.0.0.98")));
    }

    @Test
    public void inManualModeFailedChecksOnlyTryTheSameArea() throws Exception {
        MainActivity activity = startMainScreen();
        // A ping success time of 0, together with the ping URL below on refused port 1, makes the
        // check after each connect fail.
        SecureStore.setPingSuccessTime(activity, 0);
        setField(AdConfigManager.getInstance(), "pingUrlJson", new JSONObject("{\"ping_url\":[\"http://127.0.0.1:1/\"]}"));
        VpnManager vpn = VpnManager.peekInstance();
        vpn.setMode(VpnManager.MODE_MANUAL);
        vpn.setCurrentServer(chosen("US", "New York", "127.0.0.11"));
        List<String> tried = new ArrayList<>();
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect).performClick();
        // Polls during the wait: whenever the status is CONNECTING, the current host is recorded
        // once, so tried lists each server attempted until FAIL.
        waitFor("the failure", 20, () -> {
            // getVpnConfig can be null before the first attempt.
            String host = SignalHelper.getInstance().getVpnConfig() == null ? null : SignalHelper.getInstance().getVpnConfig().host;
            if (vpn.getStatus() == VpnStatus.CONNECTING && !tried.contains(host)) tried.add(host);
            return vpn.getStatus() == VpnStatus.FAIL;
        });
        assertEquals(2, vpn.getAttemptCount());
        assertTrue(tried.toString(), tried.contains("127.0.0.11") && tried.contains("127.0.0.12") && tried.size() == 2);
    }
}
