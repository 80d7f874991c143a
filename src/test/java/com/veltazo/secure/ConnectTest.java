/*
 * Presses the connect button through five outcomes: consent then success, an empty server list,
 * checks that fail on every server, a check that hangs until the 30-second timeout, and a failure
 * after the main screen is destroyed. Each test reads VpnManager's status, the button text and the
 * stored counters. Some also read the hellos the local server recorded or the analytics log.
 */
package com.veltazo.secure;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.SignalService;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.dialog.AuthDialog;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * J2: the Connect button of the status view, on the server stand-in and the tunnel stand-ins.
 */
public class ConnectTest extends AppTestBase {

    @Test
    public void connectAsksConsentChecksTheTunnelThenShowsConnected() throws Exception {
        MainActivity activity = startMainScreen();
        // Without a recent good ping there is no quick connect: the ping check decides.
        SecureStore.setPingSuccessTime(activity, 0);
        activity.findViewById(R.id.vpn_connect).performClick();
        // The first connect asks for the VPN consent: the app explains it, then the system asks.
        waitFor("the consent note", 2, () -> showingDialog(AuthDialog.class) != null);
        // A tap on the note's container passes on to the system consent request.
        showingDialog(AuthDialog.class).findViewById(R.id.auth_container).performClick();
        waitFor("the consent request", 2, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The recorded consent intent is answered with RESULT_OK, as if the user agreed. The
        // prepare result is cleared just before, so any later prepare call reports consent as
        // given.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        VpnManager vpn = VpnManager.peekInstance();
        waitFor("the tunnel", 20, () -> vpn.isConnected() && vpn.getStatus() == VpnStatus.CONNECTED);

        assertEquals("Connected", ((Button) activity.findViewById(R.id.vpn_connect)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpn_connect_time).getVisibility());
        // One successful connect leaves the stored success count at 1.
        assertEquals(1, SecureStore.getConnectInfo(activity).conn_succ_time);
        // The newest hello the server recorded must end with a space and the obs key of the server
        // the app connected to.
        String lastHello = server.tunnelHellos.get(server.tunnelHellos.size() - 1);
        assertTrue(lastHello, lastHello.endsWith(" " + vpn.getCurrentServer().server.getObs_key()));
        waitFor("the monitor", 5, AppContext::isServiceAlive);
        // The remote kill_process list names a browser, whose background processes end on connect.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The activity manager's shadow records the package passed to killBackgroundProcesses.
        assertEquals("com.example.browser", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void withoutServersConnectEndsInError() throws Exception {
        MainActivity activity = startMainScreen();
        // With the list emptied, the connect has no server to try.
        VpnManager.peekInstance().getServerList().clear();
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect).performClick();
        waitFor("the error", 2, () -> VpnManager.peekInstance().getStatus() == VpnStatus.ERROR);
        assertEquals("Retry", ((Button) activity.findViewById(R.id.vpn_connect)).getText().toString());
    }

    @Test
    public void failingChecksTryEveryServerThenFailWithTheRefreshArrow() throws Exception {
        MainActivity activity = startMainScreen();
        SecureStore.setPingSuccessTime(activity, 0);
        // Nothing answers the connectivity check through any tunnel.
        setField(AdConfigManager.getInstance(), "pingUrlJson", new JSONObject("{\"ping_url\":[\"http://127.0.0.1:1/\"]}"));
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect).performClick();
        VpnManager vpn = VpnManager.peekInstance();
        // Up to 30 seconds, since each server is tried in turn.
        waitFor("the failure", 30, () -> vpn.getStatus() == VpnStatus.FAIL);

        assertEquals(7, vpn.getAttemptCount());
        assertEquals(1, SecureStore.getConnectInfo(activity).conn_fail_time);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_arrow).getVisibility());
        // After the failure the tunnel must close as well.
        waitFor("the tunnel to close", 5, () -> !SignalService.isConnected());
    }

    @Test
    public void aCheckThatHangsEndsInFailAfterThirtySeconds() throws Exception {
        MainActivity activity = startMainScreen();
        // A loopback listener on a free port with a backlog of 50; try-with-resources closes it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            connectWithHeldCheck(activity, silent);
            VpnManager vpn = VpnManager.peekInstance();
            // idleFor moves the main looper 30 seconds ahead at once, firing the check's timeout
            // without any real waiting; the short wait then lets the result settle.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
            waitFor("the failure", 2, () -> vpn.getStatus() == VpnStatus.FAIL);
            // The failure report must carry connect_time_out=true, which sets this timeout apart
            // from a refused request.
            assertTrue(analytics().toString(), analytics().stream().anyMatch(
                    message -> message.startsWith("agent vpn_0_connect_fail") && message.contains("connect_time_out=true")));
        }
    }

    @Test
    public void aFailWhileTheMainScreenIsGoneClosesTheTunnel() throws Exception {
        MainActivity activity = startMainScreen();
        VpnManager vpn = VpnManager.peekInstance();
        // Tokyo has one server, so its failed check leaves no backup.
        chooseServer(vpn, "127.0.0.31");
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The check's request is now held open on the listener.
            Socket check = connectWithHeldCheck(activity, silent);
            // The system reclaims the main screen, then the check fails.
            mainScreen.pause().stop().destroy();
            // Closing the accepted socket and the listener makes the held request fail only after
            // the screen is gone.
            check.close();
            silent.close();
            waitFor("the failure", 5, () -> vpn.getStatus() == VpnStatus.FAIL);
            // The tunnel must not stay open once no main screen exists.
            assertFalse(SignalService.isConnected());
        }
    }
}
