/*
 * Brings up both analytics singletons, Flurry first, from the given context, so later StatReporter
 * calls have initialized trackers to send to.
 */
package com.selbelix.lib.stat;

import android.content.Context;

import com.selbelix.lib.stat.analytics.AnalyticsManager;
import com.selbelix.lib.stat.flurry.FlurryTracker;

public class ComponentHelper {

	/**
	 * Starts the analytics SDKs; Flurry also captures uncaught exceptions.
	 */
	public static void initCrash(Context context) {
		FlurryTracker.getInstance().initialize(context, false);
		AnalyticsManager.getInstance().initialize(context);
	}
}
