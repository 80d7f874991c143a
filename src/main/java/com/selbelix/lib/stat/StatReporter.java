/*
 * Fans each event out to the trackers chosen by its parameter type, so callers make one static
 * call instead of reaching each tracker.
 */
package com.selbelix.lib.stat;

import android.content.Context;
import android.os.Bundle;

import com.selbelix.lib.stat.analytics.AnalyticsManager;
import com.selbelix.lib.stat.event.EventTracker;
import com.selbelix.lib.stat.flurry.FlurryTracker;

import java.util.Map;

/**
 * One entry point for analytics: events with string values go to the event agent and to Flurry,
 * events with a Bundle go to Firebase. ComponentHelper.initCrash must run first.
 */
public class StatReporter {

	/**
	 * params may be null.
	 */
	public static void logEvent(Context context, String eventName, Map<String, String> params) {
		// Both trackers receive the same name and map, so a null map reaches each of them as null.
		EventTracker.logEvent(context, eventName, params);
		FlurryTracker.getInstance().logEvent(eventName, params);
	}

	public static void logEvent(String eventName, Bundle params) {
		AnalyticsManager.getInstance().logEvent(eventName, params);
	}
}
