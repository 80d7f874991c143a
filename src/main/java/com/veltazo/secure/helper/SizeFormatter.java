/*
 * Turns a signed byte count or byte rate into a leading space, a number and a localized unit,
 * stepping up by 1024 while the magnitude is over 900.
 */
package com.veltazo.secure.helper;

import android.content.Context;

import com.veltazo.secure.R;

public class SizeFormatter {
    private static final float UNIT_STEP = 1024f;

    public static String formatBytes(Context context, long sizeBytes, boolean isSpeed) {
        float factor = 1;
        boolean isNegative = sizeBytes < 0;
        // The sign is put back only when the number is printed.
        float size = isNegative ? -sizeBytes : sizeBytes; // convert to positive for formatting
        int unitResId;
        {
            unitResId = isSpeed ? R.string.unit_speed_byte : R.string.unit_b;
        }
        // Example: 1,048,576 bytes gives 1024 in KB, still over 900, so it becomes 1.0 in MB.
        if (size > 900f) {
            factor = UNIT_STEP;
            size /= factor;
            unitResId = isSpeed ? R.string.unit_speed_kb : R.string.unit_kb;
        }
        if (size > 900f) {
            factor *= UNIT_STEP;
            size /= UNIT_STEP;
            unitResId = isSpeed ? R.string.unit_speed_mb : R.string.unit_mb;
        }
        if (size > 900f) {
            factor *= UNIT_STEP;
            size /= UNIT_STEP;
            unitResId = isSpeed ? R.string.unit_speed_gb : R.string.unit_gb;
        }
        if (size > 900f) {
            factor *= UNIT_STEP;
            size /= UNIT_STEP;
            unitResId = isSpeed ? R.string.unit_speed_tb : R.string.unit_tb;
        }
        if (size > 900f) {
            factor *= UNIT_STEP;
            size /= UNIT_STEP;
            unitResId = isSpeed ? R.string.unit_speed_pb : R.string.unit_pb;
        }
        String format;
        // Precision falls as the value grows: 950 bytes prints 0.93 with the kb unit, 5.5 keeps
        // one decimal, and plain bytes never show decimals. String.format here uses the default
        // locale's decimal separator.
        if (factor == 1 || size >= 100f) {
            format = "%.0f";
        } else if (size < 1.0f) {
            format = "%.2f";
        } else if (size < 10) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        return String.format(" %s %s", String.format(format, isNegative ? -size : size), context.getResources().getString(unitResId));
    }
}
