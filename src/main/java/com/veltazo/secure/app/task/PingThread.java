/*
 * Runs testPing over the pings with VpnManager's ports and 3 as the last argument, which fills
 * each Ping's pingDelay. Each delay is then copied to every server in the current list with the
 * same IP, and to the one server given to the second constructor.
 */
package com.veltazo.secure.app.task;

import android.text.TextUtils;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.Collections;
import java.util.List;

/**
 * Pings servers again in the background and stores the new delays on the servers of VpnManager's
 * list with the same IP, and on the given server.
 */
public class PingThread extends Thread {

    private List<Ping> pings;
    private VpnServer vpnServer;

    public PingThread(List<Ping> pings) {
        this.pings = pings;
    }

    public PingThread(VpnServer vpnServer) {
        // Builds a single Ping from the server's IP and its getObs_key value, so only that IP is
        // measured.
        this(Collections.singletonList(new Ping(vpnServer.server.getIp(), vpnServer.server.getObs_key())));
        this.vpnServer = vpnServer;
    }

    @Override
    public void run() {
        VpnManager vpnManager = VpnManager.peekInstance();
        // Without a manager there are no ports, and nothing is pinged.
        if (vpnManager == null) {
            return;
        }
        SignalHelper.getInstance().testPing(pings, vpnManager.getPorts(), 3);

        ServiceListResponse serviceList = vpnManager.getServiceList();
        for (Ping ping : pings) {
            // A missing list or server array skips the list update, but vpnServer is still
            // updated.
            if (serviceList != null && serviceList.getServer() != null) {
                for (Server server : serviceList.getServer()) {
                    if (TextUtils.equals(ping.ip, server.getIp())) {
                        server.setPingDelay(ping.pingDelay);
                    }
                }
            }
            if (vpnServer != null && TextUtils.equals(ping.ip, vpnServer.server.getIp())) {
                vpnServer.server.setPingDelay(ping.pingDelay);
            }
        }
    }
}
