/*
 * Reads VpnManager without building it and tries three sources in order until one yields a list.
 * It passes the first list found to setServiceList with false, while CacheWriteThread passes true
 * when it saves.
 */
package com.veltazo.secure.app.task;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;

/**
 * Gives VpnManager a server list before any refresh has run: the list saved with ping delays
 * (cache_server_1), else the last fetched one (cache_server_0), else the bundled default. A list
 * that VpnManager already holds is left alone.
 */
public class CacheLoadThread extends Thread {

    protected Context context;

    public CacheLoadThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // peekInstance may give null, and then there is no manager to fill.
        VpnManager vpnManager = VpnManager.peekInstance();
        if (vpnManager == null || vpnManager.getServiceList() != null) {
            return;
        }
        ServiceListResponse response = ServerSelector.loadResponse(context, "cache_server_1");
        if (response == null) {
            response = ServerSelector.loadResponse(context, "cache_server_0");
        }
        if (response == null) {
            // The bundled default is a JSON string. An empty one leaves response null, and
            // VpnManager is not touched.
            String bundled = SecureHelper.loadDefaultServerUrl(context);
            if (!TextUtils.isEmpty(bundled)) {
                response = GsonUtil.toModel(bundled, ServiceListResponse.class);
            }
        }
        if (response != null) {
            vpnManager.setServiceList(response, false);
        }
    }
}
