/*
 * Drives the disconnect dialog that Connect opens while connected or connecting. The first test
 * cancels once and checks the tunnel stays up. It then confirms after setting a two-minute
 * session, and expects the DISCONNECT state, the Connect label and a connect-end report. The
 * second test holds a connectivity check open on a local socket, confirms the dialog twice, and
 * only then lets the check fail. It checks that no new tunnel hello arrives and that the state
 * stays DISCONNECT.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.Button;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.veltazo.lib.SignalService;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.dialog.DisconnectDialog;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * J3: Connect while connected asks before it disconnects.
 */
public class DisconnectTest extends AppTestBase {

    @Test
    public void theDialogCarriesTheAdAndOnlyOkDisconnects() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        VpnManager vpn = VpnManager.peekInstance();

        // A tap while connected opens the dialog instead of disconnecting.
        activity.findViewById(R.id.vpn_connect).performClick();
        waitFor("the dialog", 2, () -> showingDialog(DisconnectDialog.class) != null);
        DisconnectDialog dialog = showingDialog(DisconnectDialog.class);
        // The vpn_disconnect native ad, loaded after the connect, sits in the dialog.
        assertTrue(((android.view.ViewGroup) dialog.findViewById(R.id.dis_container)).getChildAt(0) instanceof NativeContentAdView);
        dialog.findViewById(R.id.ad_cancel).performClick();
        waitFor("the dialog to close", 2, () -> !dialog.isShowing());
        assertTrue(vpn.isConnected());

        activity.findViewById(R.id.vpn_connect).performClick();
        waitFor("the dialog", 2, () -> showingDialog(DisconnectDialog.class) != null);
        // A session of two minutes ends.
        SecureStore.setConnectedTime(activity, System.currentTimeMillis() - 120000);
        showingDialog(DisconnectDialog.class).findViewById(R.id.ad_ok).performClick();
        waitFor("the disconnect", 5, () -> !SignalService.isConnected() && vpn.getStatus() == VpnStatus.DISCONNECT);

        assertFalse(vpn.isConnected());
        assertEquals("Connect", ((Button) activity.findViewById(R.id.vpn_connect)).getText().toString());
        assertNotNull(analytics().stream().filter(message -> message.startsWith("agent vpn_3_connect_end")).findFirst().orElse(null));
    }

    @Test
    public void aDisconnectDuringTheCheckIsNotUndone() throws Exception {
        MainActivity activity = startMainScreen();
        VpnManager vpn = VpnManager.peekInstance();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Socket check = connectWithHeldCheck(activity, silent);
            // Baselines taken while the check is held: tunnel hellos and connect attempts so far.
            int hellos = server.tunnelHellos.size();
            int attempts = vpn.getAttemptCount();

            // Connect while connecting stops the connect; Connect again offers the disconnect.
            for (int i = 0; i < 2; i++) {
                activity.findViewById(R.id.vpn_connect).performClick();
                waitFor("the dialog", 2, () -> showingDialog(DisconnectDialog.class) != null);
                showingDialog(DisconnectDialog.class).findViewById(R.id.ad_ok).performClick();
            }
            waitFor("the disconnect", 5, () -> !SignalService.isConnected());
            // The check's request fails only now.
            check.close();
            silent.close();
            // The attempt count grows once the app has handled the check's failure.
            waitFor("the check to end", 5, () -> vpn.getAttemptCount() > attempts);
            // A further 2,000 ms of looper time, within a three-second limit, gives any retry time
            // to appear before the asserts.
            long until = SystemClock.uptimeMillis() + 2000;
            waitFor("two seconds", 3, () -> SystemClock.uptimeMillis() >= until);

            assertFalse(SignalService.isConnected());
            // An unchanged hello count means the late failure started no new tunnel.
            assertEquals(hellos, server.tunnelHellos.size());
            assertEquals(VpnStatus.DISCONNECT, vpn.getStatus());
        }
    }
}
