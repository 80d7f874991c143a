/*
 * Refreshes network state off the main thread in a fixed order: the IP info first, then the server
 * list. Only a non-null list goes on to the ping test.
 */
package com.veltazo.secure.app.task;

import android.content.Context;

import com.veltazo.secure.helper.NetworkProbe;
import com.veltazo.secure.net.response.ServiceListResponse;

/**
 * Runs in the background after the network changed: refreshes the IP info and the server list,
 * then pings the list, which hands it to VpnManager.
 */
public class CacheFetchThread extends Thread {

    private Context context;

    public CacheFetchThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        NetworkProbe.checkIpInfo(context, false);
        ServiceListResponse serviceList = NetworkProbe.fetchServers(context, false);
        // When the fetch gives no list, the pings are skipped.
        if (serviceList != null) {
            NetworkProbe.testPings(context, serviceList);
        }
    }
}
