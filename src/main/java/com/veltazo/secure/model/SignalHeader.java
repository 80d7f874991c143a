/*
 * Bundles an auth id and token, the app package and version code, and a request token. The
 * no-argument constructor leaves every field at its Java default, zero or null.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

public class SignalHeader {
    public long s_auth_id;
    public long s_auth_token;
    public String s_app_package;
    public int s_app_ver_code;
    public String s_req_token;

    public SignalHeader() {
    }

    /**
     * s_auth_token is a long, unlike the string s_req_token, so the two token arguments can't be
     * swapped by mistake.
     */
    public SignalHeader(long s_auth_id, long s_auth_token, String s_app_package, int s_app_ver_code, String s_req_token) {
        this.s_auth_id = s_auth_id;
        this.s_auth_token = s_auth_token;
        this.s_app_package = s_app_package;
        this.s_app_ver_code = s_app_ver_code;
        this.s_req_token = s_req_token;
    }

    @Override
    public String toString() {
        return GsonUtil.model2String(this, getClass());
    }
}
