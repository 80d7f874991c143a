/*
 * Asks SignalHelper to stop, then polls SignalService every 50 ms. 100 steps of 50 ms give the
 * five-second limit. A null result means the time ran out or the thread was interrupted.
 */
package com.veltazo.secure.app.task;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.utils.net.BaseTask;

/**
 * Stops the tunnel off the main thread and waits until the VPN service has let it go. Succeeds
 * with true, or fails when the tunnel is still up after five seconds.
 */
public class DisconnectTask extends BaseTask {

    private static final int WAIT_STEPS = 100;

    @Override
    public Object doingBackground() {
        SignalHelper.getInstance().stopVpn();
        // The first check runs right after stopVpn, so a tunnel that is already down returns true
        // without sleeping.
        for (int i = 0; SignalService.isConnected(); i++) {
            if (i == WAIT_STEPS) {
                return null;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return true;
    }
}
