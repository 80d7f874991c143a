/*
 * Calendar-based time helpers that work in the device's default time zone.
 */
package com.veltazo.lib.utils;

import java.util.Calendar;

public class DateUtil {

    /**
     * True when lastMillis plus amount of the Calendar field lies before now, that is when the
     * interval has elapsed. A lastMillis of 0 is long past, so it gives true.
     */
    public static boolean lastTimeIsBeforeNow(long lastMillis, int calendarField, int amount) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(lastMillis);
        // E.g. lastMillis two days ago with DAY_OF_YEAR and 1: one day after it is still before
        // now, so the result is true.
        time.add(calendarField, amount);
        return time.before(Calendar.getInstance());
    }

    /**
     * Today in local time as yyyyMMdd, e.g. 20171103.
     */
    public static int getYearAndMonthAndDay() {
        Calendar now = Calendar.getInstance();
        // MONTH counts from 0, hence the +1; packing year, month and day into decimal groups makes
        // later days compare as larger ints.
        return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
    }
}
