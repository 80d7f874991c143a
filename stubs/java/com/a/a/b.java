package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for an obfuscated analytics agent (its SDK is not served here): a(context, event, ...)
 * logs an event, b(context) starts a session, a(context) ends it; each is written to the log under
 * the tag StandInAnalytics.
 */
public class b {
    public static void a(Context context, String eventId) {
        Log.i("StandInAnalytics", "agent " + eventId);
    }

    public static void a(Context context, String eventId, Map<String, String> values) {
        Log.i("StandInAnalytics", "agent " + eventId + " " + values);
    }

    public static void a(Context context, String eventId, Map<String, String> values, int value) {
        Log.i("StandInAnalytics", "agent " + eventId + " " + values + " value=" + value);
    }

    public static void b(Context context) {
        Log.i("StandInAnalytics", "agent session start");
    }

    public static void a(Context context) {
        Log.i("StandInAnalytics", "agent session end");
    }
}
