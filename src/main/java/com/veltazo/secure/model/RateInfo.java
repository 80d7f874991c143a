/*
 * Rating state: the last and current version, whether a rating was given, and its star value and
 * date. rate_star starts at RATE_STAR_NON (-1), which lies outside the 1 to 5 star range and so
 * marks that no stars were given.
 */
package com.veltazo.secure.model;

import com.veltazo.lib.utils.GsonUtil;

public class RateInfo {
    public static final int RATE_STAR_NON = -1;
    public static final int RATE_STAR_1 = 1;
    public static final int RATE_STAR_2 = 2;
    public static final int RATE_STAR_3 = 3;
    public static final int RATE_STAR_4 = 4;
    public static final int RATE_STAR_5 = 5;
    public static final long RATE_STAR_DATE = -1;

    public int version_last;
    public int version_now;
    public boolean had_rate = false;
    public int rate_star = RATE_STAR_NON;
    public long rate_date;

    @Override
    public String toString() {
        return GsonUtil.model2String(this, getClass());
    }

}
