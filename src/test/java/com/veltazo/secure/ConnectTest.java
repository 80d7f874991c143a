package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.dialog.AuthDialog;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

/**
 * J2: the Connect button of the status view, on the server stand-in and the tunnel stand-ins.
 */
public class ConnectTest extends AppTestBase {

    @Test
    public void connectChecksTheTunnelThenShowsConnected() throws Exception {
        MainActivity activity = startMainScreen();
        // Without a recent good ping there is no quick connect: the ping check decides.
        SecureStore.setPingSuccessTime(activity, 0);
        activity.findViewById(R.id.vpn_connect).performClick();
        // The first connect asks for the VPN consent: the app explains it, then the system asks.
        waitFor("the consent note", 2, () -> showingDialog(AuthDialog.class) != null);
        showingDialog(AuthDialog.class).findViewById(R.id.auth_container).performClick();
        waitFor("the consent request", 2, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        VpnManager vpn = VpnManager.peekInstance();
        waitFor("the tunnel", 20, () -> vpn.isConnected() && vpn.getStatus() == VpnStatus.CONNECTED);

        assertEquals("Connected", ((Button) activity.findViewById(R.id.vpn_connect)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpn_connect_time).getVisibility());
        assertEquals(1, SecureStore.getConnectInfo(activity).conn_succ_time);
        String lastHello = server.tunnelHellos.get(server.tunnelHellos.size() - 1);
        assertTrue(lastHello, lastHello.endsWith(" " + vpn.getCurrentServer().server.getObs_key()));
        waitFor("the monitor", 5, AppContext::isServiceAlive);
    }
}
