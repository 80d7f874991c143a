/*
 * Public-field record of one connection attempt: its date, server, outcome (STATUS_SUCC or
 * STATUS_FAIL) and success and failure counters, printed through GsonUtil.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

public class ConnectInfo {
    public static final int STATUS_SUCC = 0;
    public static final int STATUS_FAIL = 1;

    public long conn_date;
    public String server;
    public int conn_status;
    public int conn_succ_time = 0;
    public int conn_fail_time = 0;

    @Override
    public String toString() {
        return GsonUtil.model2String(this, getClass());
    }
}
