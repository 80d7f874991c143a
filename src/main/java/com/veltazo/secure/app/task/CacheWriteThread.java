package com.veltazo.secure.app.task;

import android.content.Context;

/**
 * Started by the splash while the server list is still being fetched, so the splash can end:
 * applies the cached list as CacheLoadThread does and writes it to cache_server_1. One runs at a
 * time.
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
        } finally {
            running = false;
        }
    }

    @Override
    protected boolean writeCache() {
        return true;
    }

    public static boolean isRunning() {
        return running;
    }
}
