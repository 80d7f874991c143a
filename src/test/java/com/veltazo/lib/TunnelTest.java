package com.veltazo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.model.VpnConfig;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.AppTestBase;
import com.veltazo.shadows.ShadowVpnServiceBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The tunnel engine through SignalHelper and SignalService, on the VPN server stand-ins.
 */
public class TunnelTest extends AppTestBase {

    @Test
    public void pingMeasuresRunningServersAndMarksDownOnes() {
        List<Ping> pings = Arrays.asList(new Ping("127.0.0.11", "k"), new Ping("127.0.0.22", "k"));
        // With two ports and 2 as the last argument, a running server gets a pingDelay of at least
        // 1, and one that answers on neither port gets -1.
        SignalHelper.getInstance().testPing(pings, new int[]{4443, 4444}, 2);
        assertTrue(pings.get(0).pingDelay >= 1);
        assertEquals(-1, pings.get(1).pingDelay);
    }

    @Test
    public void serviceRelaysUntilDisconnectAndAWrongKeyIsRefused() throws Exception {
        // The registration's auth_id and auth_token become the userId and userToken that the HELLO
        // line carries.
        JSONObject device = new JSONObject(HttpClients.getInstance().post(server.getBaseUrl() + "v2/device/",
                new JSONObject().put("dev_id", "tunnel-test")));
        VpnConfig config = new VpnConfig();
        config.host = "127.0.0.11";
        config.ports = new int[]{4443};
        config.userId = device.getLong("auth_id");
        config.userToken = device.getLong("auth_token");
        config.key = "k-us-la-1";
        config.mtu = 1400;
        // The server records each HELLO it gets, ending with the key, so the waits below match
        // this prefix plus one key.
        String hello = "HELLO " + config.userId + " " + config.userToken + " ";
        // A null prepare result means VPN consent is already given, so startVpn returns null
        // instead of a consent intent.
        ShadowVpnService.setPrepareResult(null);
        assertNull(SignalHelper.getInstance().startVpn(app(), config));
        Robolectric.buildService(SignalService.class, new Intent(app(), SignalService.class)).create().startCommand(0, 1);
        // Another server's key: the server closes, and the tunnel ends.
        waitFor("the refusal", 5, () -> server.tunnelHellos.contains(hello + "k-us-la-1") && SignalService.getInstance() == null);

        // The same config object is changed in place, and the next service start uses the new key.
        config.key = "k-us-ny-1";
        Robolectric.buildService(SignalService.class, new Intent(app(), SignalService.class)).create().startCommand(0, 1);
        waitFor("the tunnel", 5, () -> !SignalHelper.getInstance().isConnecting() && server.tunnelHellos.contains(hello + "k-us-ny-1"));
        assertTrue(SignalService.isConnected());

        try (FileOutputStream tun = new FileOutputStream(ShadowVpnServiceBuilder.peer.getFileDescriptor())) {
            tun.write("ping".getBytes());
        }
        // The four bytes of "ping" written to the tun peer must appear in both counters of
        // getStat, which shows they came back through the tunnel.
        waitFor("the echo", 5, () -> SignalHelper.getInstance().getStat()[0] == 4);
        assertEquals(4, SignalHelper.getInstance().getStat()[1]);

        SignalHelper.getInstance().disconnect();
        // After disconnect the service goes down and isConnecting is false, the same state
        // DisconnectTask polls for.
        waitFor("the tunnel to close", 5, () -> !SignalService.isConnected());
        assertFalse(SignalHelper.getInstance().isConnecting());
    }
}
