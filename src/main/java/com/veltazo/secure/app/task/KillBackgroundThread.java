/*
 * Reads the kill_process array from AdConfigManager and asks the system ActivityManager to kill
 * each listed package's background processes. An error on one entry is logged, and the loop goes
 * on with the next.
 */
package com.veltazo.secure.app.task;

import android.app.ActivityManager;
import android.content.Context;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.utils.Log;
import com.veltazo.secure.app.AppContext;

import org.json.JSONArray;

/**
 * Kills the background processes of the packages in the remote kill_process list, so they open
 * their connections again through the new tunnel.
 */
public class KillBackgroundThread extends Thread {

    @Override
    public void run() {
        ActivityManager manager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        JSONArray packages = AdConfigManager.getInstance().getKillProcessList();
        // A null manager ends the loop before any entry is read.
        for (int i = 0; manager != null && i < packages.length(); i++) {
            try {
                manager.killBackgroundProcesses(packages.getString(i));
            } catch (Exception e) {
                Log.printException(e);
            }
        }
    }
}
