/*
 * Extends SignalService so that a system revoke of VPN permission first cancels any existing VPN
 * notification, then runs the base revoke handling.
 */
package com.veltazo.secure.service;

import com.veltazo.lib.SignalService;
import com.veltazo.secure.helper.VpnNotification;

public class SecureService extends SignalService {
    @Override
    public void onRevoke() {
        if (VpnNotification.getInstance() != null) {
            VpnNotification.getInstance().cancelNotification();
        }
        super.onRevoke();
    }
}
