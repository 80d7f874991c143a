/*
 * Holds a version code and install time, both zero until set, printed through GsonUtil.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

public class NewUser {
    public int versionCode = 0;
    public long installTime = 0;

    @Override
    public String toString() {
        return GsonUtil.model2String(this, getClass());
    }
}
