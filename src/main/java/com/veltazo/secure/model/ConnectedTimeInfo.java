/*
 * Plain holder of a total use time and a kill timestamp in milliseconds, printed through
 * GsonUtil.model2String.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

public class ConnectedTimeInfo {
    public int use_total_time;
    public long kill_time_millis;

    @Override
    public String toString() {
        return GsonUtil.model2String(this, ConnectedTimeInfo.class);
    }

}
