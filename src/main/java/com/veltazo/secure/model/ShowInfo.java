/*
 * Plain holder of show_date and show_time, printed through GsonUtil.model2String.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

public class ShowInfo {
    public long show_date;
    public int show_time;

    @Override
    public String toString() {
        return GsonUtil.model2String(this, ShowInfo.class);
    }
}
