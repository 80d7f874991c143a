/*
 * Checks three start-up rules against the app's singletons. It checks how
 * SecureHelper.getServerUrl picks the API base from the country-keyed signalUrlJson, and which
 * server list the start uses when the API cannot be reached. It also checks how an HTTP 400 from
 * registration is stored and then shown when the user taps connect. Each test rewrites
 * signalUrlJson on the AdConfigManager instance through setField rather than through a config
 * load.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbelix.library.ad.AdConfigManager;
import com.sun.net.httpserver.HttpServer;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.task.ServerListRefreshThread;
import com.veltazo.secure.vpn.VpnManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * What the start rests on: where the API lives, the lists it falls back to, and a refused
 * registration.
 */
public class StartRulesTest extends AppTestBase {

    /**
     * Points every country at one API base: with default as the only key, any stored country code
     * has no entry of its own and falls to default, as the first test shows.
     */
    private static void apiAt(String url) throws Exception {
        setField(AdConfigManager.getInstance(), "signalUrlJson", new JSONObject().put("default", url));
    }

    @Test
    public void theApiUrlFollowsTheCountryElseTheDefault() throws Exception {
        // DE has its own entry and anything else falls to default, so with DE stored the DE URL
        // comes back, and with FR, which has no key, the default one does.
        setField(AdConfigManager.getInstance(), "signalUrlJson",
                new JSONObject("{\"DE\":\"http://de.example/\",\"default\":\"http://any.example/\"}"));
        SecureStore.setIpApiCountryCode(app(), "DE");
        assertEquals("http://de.example/", SecureHelper.getServerUrl());
        SecureStore.setIpApiCountryCode(app(), "FR");
        assertEquals("http://any.example/", SecureHelper.getServerUrl());
    }

    @Test
    public void withTheApiDownTheStartFallsBackToTheBundledList() throws Exception {
        awaitRemoteConfig();
        // Port 1 on loopback has nothing listening in the test run, so every API request fails at
        // once.
        apiAt("http://127.0.0.1:1/");
        MainActivity activity = openMainScreen();
        // Registration cannot get an answer from the refused port, so no register info is stored.
        assertNull(SecureStore.getRegisterInfo(activity));
        // The list then comes from the bundled copy, which holds 8 servers. The next line checks
        // that this copy was also written to cache_server_0, using an address only the bundled
        // list carries.
        assertEquals(8, VpnManager.peekInstance().getServiceList().getServer().size());
        assertTrue(SignalUtil.readFile(new File(activity.getFilesDir(), "cache_server_0").getPath()).contains("127.0.0.51"));
    }

    @Test
    public void withTheApiDownALastFetchedListIsUsedFirst() throws Exception {
        awaitRemoteConfig();
        apiAt("http://127.0.0.1:1/");
        // One running server in the cache file; with the API down it is preferred over the bundled
        // 8, so the list size becomes 1.
        SignalUtil.writeFile(new File(app().getFilesDir(), "cache_server_0").getPath(),
                "{\"config\":{\"tcp\":[4443]},\"server\":[{\"ip\":\"127.0.0.13\",\"country\":\"US\",\"area\":\"Los Angeles\",\"obs_key\":\"k\",\"is_running\":true}]}");
        openMainScreen();
        assertEquals(1, VpnManager.peekInstance().getServiceList().getServer().size());
        // A delay of 0 or more shows the start still pinged the cached server; these tests use -1
        // for a server that gave no delay.
        assertTrue(VpnManager.peekInstance().getServiceList().getServer().get(0).getPingDelay() >= 0);
    }

    @Test
    public void aRefusedRegistrationMarksTheDeviceIllegalAndConnectSaysSo() throws Exception {
        // Port 0 lets the system pick a free port, and every path gets status 400 with no body
        // (length -1).
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        refusing.start();
        try {
            MainActivity activity = startMainScreen();
            // Empty register info, so the refresh starts by registering, and that is the request
            // the 400 answers.
            SecureStore.setRegisterInfo(activity, "");
            apiAt("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            SecureStore.setPingSuccessTime(activity, 0);
            new ServerListRefreshThread(activity, true).start();
            // The wait ends only when 400 is stored as the illegal code and the thread has
            // finished, so the click below sees the final state.
            waitFor("the refusal", 5, () -> SecureStore.getIllegalCode(activity) == 400 && !ServerListRefreshThread.isRunning());

            // With a null prepare result, VpnService.prepare reports that consent is already
            // given, so the click reaches the app's own connect logic.
            ShadowVpnService.setPrepareResult(null);
            activity.findViewById(R.id.vpn_connect).performClick();
            // With the device marked illegal, the click shows label_services_invalid as a toast,
            // and the refresh arrow stays visible.
            waitFor("the notice", 2, () -> activity.getString(R.string.label_services_invalid).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.refresh_arrow).getVisibility());
        } finally {
            // stop(0) closes without waiting for open exchanges; it sits in finally so a failed
            // assertion still frees the port.
            refusing.stop(0);
        }
    }
}
