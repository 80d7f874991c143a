/*
 * Wraps FlurryAgent static calls behind one lazily created instance. initializeWithKey builds and
 * starts the agent from a key and logging settings. The session and page-view methods catch and
 * print any exception from the agent instead of throwing it. initialize and startSession are
 * shortcuts that pass a fixed key string.
 */
package com.selbelix.lib.stat.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.selbelix.lib.stat.log.Logger;

import java.util.Map;

/**
 * FlurryTracker, one wrapper class for flurry agent tracking.
 */
public class FlurryTracker {

	private static final String TAG = FlurryTracker.class.getSimpleName();

	private static FlurryTracker instance;

	public static FlurryTracker getInstance() {
		if (instance == null) {
			synchronized (FlurryTracker.class) {
				if (instance == null) {
					instance = new FlurryTracker();
				}
			}
		}
		return instance;
	}

	public void initialize(Context context, boolean debug) {
		// Outside debug the level is -1, which initializeWithKey treats as logging off.
		initializeWithKey(context, "YOUR_FLURRY_API_KEY", debug, debug ? Log.INFO : -1);
	}

	public void initializeWithKey(Context context, String flurryApiKey, boolean debug, int logLevel) {
		FlurryAgent.Builder builder = new FlurryAgent.Builder()
				.withLogEnabled(debug);

		// Logging stays on only when debug is true and a real level is given; for example, debug
		// true with level -1 first enables logging and then turns it off here.
		if (!debug || logLevel == -1) {
			builder.withLogEnabled(false);
		} else {
			builder.withLogLevel(logLevel);
		}

		// The listener ignores session starts.
		builder.withListener(new FlurryAgentListener() {
			@Override
			public void onSessionStarted() {
			}
		});
		builder.withPulseEnabled(true);
		builder.withCaptureUncaughtExceptions(true);
		builder.build(context, flurryApiKey);
	}

	public void startSession(Context context) {
		Logger.logInfo(TAG, "flurry onStartSession");
		startSessionWithKey(context, "YOUR_FLURRY_API_KEY");
	}

	public void startSessionWithKey(Context context, String flurryApiKey) {
		// Failures are printed and swallowed, so a caller cannot tell whether the session started.
		try {
			FlurryAgent.onStartSession(context, flurryApiKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void endSession(Context context) {
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackPageView() {
		try {
			FlurryAgent.onPageView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null map uses the one-argument overload, so the event is logged without parameters.
	 */
	public void logEvent(String eventId, Map<String,String> parameters) {
		if (parameters == null) {
			FlurryAgent.logEvent(eventId);
		} else {
			FlurryAgent.logEvent(eventId, parameters);
		}
	}

}
