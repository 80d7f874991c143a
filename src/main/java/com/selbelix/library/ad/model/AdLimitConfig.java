/*
 * Holds an on/off switch and two display-count limits, each starting at -1 when unset.
 */
package com.selbelix.library.ad.model;

public class AdLimitConfig {
    //true:开启适时限制、 false；关闭适时线知限制
    public boolean enable = false;
    //国内国家下最近request_time内该用户广告展示次数
    public int show_time = -1;
    //最近request_frequency内该用户广告展示次数
    public int show_frequency = -1;
}
