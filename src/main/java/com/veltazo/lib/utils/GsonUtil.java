/*
 * Converts between JSON text and model objects through one shared Gson instance, which Gson allows
 * across threads.
 */
package com.veltazo.lib.utils;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Null when the text is empty or does not parse into the class.
     */
    public static <T> T toModel(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            Log.printException(e);
            return null;
        }
    }

    /**
     * Uses clazz rather than the object's runtime class to choose how to serialize.
     */
    public static String model2String(Object model, Class<?> clazz) {
        return GSON.toJson(model, clazz);
    }
}
