/*
 * Runs a throttled network and server-list probe on the IntentService worker thread, for intents
 * whose "process" extra is 1. The probe runs only while no VPN is up and no server-list refresh is
 * running. It waits 5 s, records the check time, probes IP info, fetches the server list (falling
 * back to the cached list), and tests pings. When pings fail after the IP probe succeeded but the
 * list fetch did not, the banned flag is set.
 */
package com.veltazo.secure.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.helper.NetworkProbe;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.task.ServerListRefreshThread;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;

public class ProcessService extends IntentService {
    private static final String TAG = ProcessService.class.getSimpleName();

    public ProcessService() {
        this(TAG);
    }

    public ProcessService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            int process = intent.getIntExtra("process", -1);
            if (process == 1) {
                try {
                    processIfNeeded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the full probe ran, and false when it was skipped, offline, throttled
     * or had no usable list; onHandleIntent ignores the result.
     */
    private boolean processIfNeeded() {
        boolean needCheck = false;
        // VPN is disconnected and not be changing
        if (!SignalUtil.hasVpnConnected() && !VpnManager.peekInstance().isConnected()
                && !ServerListRefreshThread.isRunning()) {
            try {
                // An interrupted wait is logged and the probe continues.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // if connect net disable, can't refresh IP and service list
            Context context = getApplicationContext();
            if (context != null && NetUtil.isNetConnected(context)) {
                long lastTime = SecureStore.getGfwCheckTime(context);
                // The time is recorded before probing, so even a failed or aborted probe blocks
                // another until DateUtil's test passes again.
                if (lastTime <= 0 || DateUtil.lastTimeIsBeforeNow(lastTime, 11
                        , 1)) {
                    // record final update
                    SecureStore.recordGfwCheckTime(context);
                    // check ip and server
                    boolean hostCheck = NetworkProbe.checkIpInfo(context, false) != null;
                    ServiceListResponse serviceList = NetworkProbe.fetchServers(context, false);
                    boolean serverCheck = serviceList != null;
                    if (serviceList == null) {
                        serviceList = ServerSelector.loadResponse(context, "cache_server_0");
                    }

                    // no service list exit
                    if (serviceList == null || serviceList.getConfig() == null
                            || serviceList.getServer() == null) {
                        return false;
                    }

                    // ping fail
                    if (!NetworkProbe.testPings(context, serviceList)) {
                        // Banned is set only when the pings fail, the IP probe succeeded and the
                        // fresh list fetch failed; every other outcome leaves the flag as it was.
                        if (hostCheck && !serverCheck) {
                            SecureStore.setBanned(context, true);
                        }
                    }
                    needCheck = true;
                }
            }
        }
        return needCheck;
    }
}
