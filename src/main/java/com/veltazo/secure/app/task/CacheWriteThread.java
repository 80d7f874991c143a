/*
 * A static running flag lets only one instance run at a time. start does nothing while another
 * instance is running, and run clears the flag in finally, so an exception cannot block later
 * starts. The inherited run fills the manager first, and the held list is then written back with
 * true.
 */
package com.veltazo.secure.app.task;

import android.content.Context;

import com.veltazo.secure.vpn.VpnManager;

/**
 * Started by the splash while the server list is still being fetched, so the splash can end:
 * loads the cached list as CacheLoadThread does when VpnManager holds none, then saves the list it
 * holds to cache_server_1. One runs at a time.
 */
public class CacheWriteThread extends CacheLoadThread {

    private static volatile boolean running = false;

    public CacheWriteThread(Context context) {
        super(context);
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        try {
            super.run();
            VpnManager vpnManager = VpnManager.peekInstance();
            if (vpnManager != null) {
                synchronized (vpnManager) {
                    // The list is read and written back under the manager's lock, so code that
                    // locks the same object cannot run between the get and the set.
                    vpnManager.setServiceList(vpnManager.getServiceList(), true);
                }
            }
        } finally {
            running = false;
        }
    }

    public static boolean isRunning() {
        return running;
    }
}
