/*
 * Records whether a server list refresh succeeded and when. toString writes both private fields as
 * Gson JSON, and toModel reads such a string back through GsonUtil.
 */
package com.veltazo.secure.model;

import com.google.gson.Gson;
import com.veltazo.lib.utils.GsonUtil;

public class ServerListRefreshResult {
    private boolean isSuccessed;
    private long refreshTime;

    public boolean isSuccessed() {
        return isSuccessed;
    }

    public void setSuccessed(boolean successed) {
        isSuccessed = successed;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    @Override
    public String toString() {
        // Gson takes the JSON keys from the field names, isSuccessed and refreshTime, so renaming
        // a field changes the keys in any stored string.
        return new Gson().toJson(this, ServerListRefreshResult.class);
    }

    public static ServerListRefreshResult toModel(String json) {
        return GsonUtil.toModel(json, ServerListRefreshResult.class);
    }
}
