/*
 * Persists and reads single typed values in private SharedPreferences files, with one static save
 * and get method per type. Every call reopens the file through getSharedPrefs, so callers pass the
 * Context, an optional file name and the key each time. A null or empty name falls back to the
 * default file. Saves go through apply, so a get right after a save already sees the new value in
 * memory.
 */
package com.veltazo.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Set;

public class PreferUtil {
    private static final String DEFAULT_FILE_NAME = "veltazo";

    /**
     * A null context is rejected here before anything else runs. Because of the name check,
     * passing null or "" as the file name opens the same default file, so the two are
     * interchangeable for callers.
     */
    private static SharedPreferences getSharedPrefs(Context context, @Nullable String name) {
        if (context == null) {
            throw new NullPointerException("Context must be not null!");
        }
        String fileName = TextUtils.isEmpty(name) ? DEFAULT_FILE_NAME : name;
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(SharedPreferences pref) {
        return pref.edit();
    }

    public static void saveStringValue(Context context, String name, String key, String value) {
        SharedPreferences pref = getSharedPrefs(context, name);
        SharedPreferences.Editor editor = getEditor(pref);
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so no
        // write failure is reported to the caller.
        editor.apply();
    }

    public static void saveBooleanValue(Context context, String name, String key, boolean value) {
        SharedPreferences pref = getSharedPrefs(context, name);
        SharedPreferences.Editor editor = getEditor(pref);
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveIntValue(Context context, String name, String key, int value) {
        SharedPreferences pref = getSharedPrefs(context, name);
        SharedPreferences.Editor editor = getEditor(pref);
        editor.putInt(key, value);
        editor.apply();
    }

    public static void saveLongValue(Context context, String name, String key, long value) {
        SharedPreferences pref = getSharedPrefs(context, name);
        SharedPreferences.Editor editor = getEditor(pref);
        editor.putLong(key, value);
        editor.apply();
    }

    public static void saveSet(Context context, String name, String key, Set<String> value) {
        SharedPreferences pref = getSharedPrefs(context, name);
        SharedPreferences.Editor editor = getEditor(pref);
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static String getStringValue(Context context, String name, String key, String defaultValue) {
        SharedPreferences pref = getSharedPrefs(context, name);
        return pref.getString(key, defaultValue);
    }

    public static boolean getBooleanValue(Context context, String name, String key, boolean defaultValue) {
        SharedPreferences pref = getSharedPrefs(context, name);
        return pref.getBoolean(key, defaultValue);
    }

    public static int getIntValue(Context context, String name, String key, int defaultValue) {
        SharedPreferences pref = getSharedPrefs(context, name);
        return pref.getInt(key, defaultValue);
    }

    /**
     * The long read from the file is boxed into the Long return type, and defaultValue comes back
     * when the key is absent.
     */
    public static Long getLongValue(Context context, String name, String key, long defaultValue) {
        SharedPreferences pref = getSharedPrefs(context, name);
        return pref.getLong(key, defaultValue);
    }

    public static Set<String> getSet(Context context, String name, String key) {
        SharedPreferences pref = getSharedPrefs(context, name);
        // Null is the default passed here, so an absent key returns null and callers must check
        // for it.
        return pref.getStringSet(key, null);
    }
}
