/*
 * A stored ad-show record that toModel fills from JSON through GsonUtil, for example
 * {"isSuccess":true,"time":millis} as AdRulesTest writes it.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

/**
 * A stored ad show: whether it succeeded and when.
 */
public class AdShowResult {
    private boolean isSuccess;
    private long time;

    public boolean isSuccess() {
        return isSuccess;
    }

    public long getTime() {
        return time;
    }

    public static AdShowResult toModel(String json) {
        return GsonUtil.toModel(json, AdShowResult.class);
    }
}
