/*
 * Immutable record of one installed app, filled once in the constructor and exposing only getters;
 * nothing checks the values for null.
 */
package com.veltazo.lib.utils.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app: package, label and icon.
 */
public class AppInfo {
    private String packageName;
    private String appName;
    private Drawable icon;

    public AppInfo(String packageName, String appName, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
