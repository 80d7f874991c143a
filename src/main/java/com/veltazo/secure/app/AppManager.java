package com.veltazo.secure.app;

import android.content.Context;

import com.veltazo.lib.utils.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the app list and its flags. AppContext.onCreate creates it, and
 * onTerminate releases it.
 */
public class AppManager {

    private static final String TAG = AppManager.class.getSimpleName();

    private static AppManager instance;

    private Context context;

    private static boolean scanned = false;

    private List<AppInfo> appList;

    /**
     * scanned and enabled are static, so they outlive the instance and are not reset when a new
     * instance is created.
     */
    private static Boolean enabled = true;

    /**
     * The instance is created once; the first caller's context is kept, and later contexts are
     * ignored.
     */
    public static AppManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager(context);
                }
            }
        }
        return instance;
    }

    public static AppManager peekInstance() {
        return instance;
    }

    public AppManager(Context context) {
        this.context = context;
        appList = new ArrayList<>();
    }

    /**
     * Stores the given list reference as is, so later changes by the caller show through.
     */
    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
    }

    public List<AppInfo> getAppList() {
        return appList;
    }

    public void setScanned(boolean scanned) {
        AppManager.scanned = scanned;
    }

    public boolean isScanned() {
        return scanned;
    }

    public static void setEnabled(boolean enabled) {
        AppManager.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Clears the list and drops the singleton; a later getInstance builds a new one.
     */
    public void release() {
        if (instance != null) {
            if (appList != null) {
                appList.clear();
            }
            enabled = true;
            context = null;
            instance = null;
        }
    }
}
