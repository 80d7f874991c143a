/*
 * Reads and writes string values in private SharedPreferences files. When no file name is given,
 * it uses the file lib_ad_v1.
 */
package com.selbelix.library.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class AdPrefs {

    private static SharedPreferences getPrefs(Context context, @Nullable String fileName) {
        if (context == null) {
            // Throws with its own message before getSharedPreferences is reached.
            throw new NullPointerException("Context must be not null!");
        }
        return context.getSharedPreferences(
                TextUtils.isEmpty(fileName) ? "lib_ad_v1" : fileName,
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(SharedPreferences sp) {
        return sp.edit();
    }

    public static void putValue(Context context, String fileName, String key, String value) {
        SharedPreferences sp = getPrefs(context, fileName);
        SharedPreferences.Editor editor = getEditor(sp);
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk asynchronously, so a
        // getValue right after this call already sees the new value.
        editor.apply();
    }

    public static String getValue(Context context, String fileName, String key,
            String defaultValue) {
        SharedPreferences sp = getPrefs(context, fileName);
        return sp.getString(key, defaultValue);
    }

}
