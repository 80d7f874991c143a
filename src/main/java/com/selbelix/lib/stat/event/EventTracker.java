/*
 * Static entry points that hand a context and event data to class b, choosing the overload by
 * whether a parameter map was given; the session methods pass only the context.
 */
package com.selbelix.lib.stat.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.a.a.b;

import java.util.Map;

/**
 * EventTracker, static helpers to log events and start or stop sessions.
 */
public class EventTracker {

	public static void logEvent(@NonNull Context context, String eventName, @Nullable Map<String, String> contentValue) {
		if (contentValue != null) {
			b.a(context, eventName, contentValue);
		} else {
			b.a(context, eventName);
		}
	}

	/**
	 * Unlike logEvent, contentValue goes to b as given, even when it is null.
	 */
	public static void logEventWithValue(@NonNull Context context, String eventName, @Nullable Map<String, String> contentValue, int value) {
		b.a(context, eventName, contentValue, value);
	}

	public static void startSession(Context context) {
		b.b(context);
	}

	public static void stopSession(Context context) {
		b.a(context);
	}
}
