package com.selbelix.lib.stat.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds one FirebaseAnalytics instance. initialize or configure must run before setCurrentScreen,
 * logEvent or getAppInstanceId, because those use firebaseAnalytics directly.
 */
public class AnalyticsManager {
	private FirebaseAnalytics firebaseAnalytics;

	private static AnalyticsManager instance;

	/**
	 * Lazily creates the shared manager. The second check inside the lock stops two threads from
	 * each building one.
	 */
	public static AnalyticsManager getInstance() {
		if (instance == null) {
			synchronized (AnalyticsManager.class) {
				if (instance == null) {
					instance = new AnalyticsManager();
				}
			}
		}
		return instance;
	}

	public void initialize(Context context) {
		// Turns collection on. Passing -1 for both durations leaves the SDK's current session
		// settings as they are.
		configure(context, true, -1, -1);
	}

	/**
	 * Configure AnalyticsManager's params.
	 *
	 * @param collectionEnabled Set whether analytics collection is enabled for this app on this device.
	 * @param minimumSessionDuration Set minimum session duration, -1 keeps the current value.
	 * @param sessionTimeoutDuration Set session timeout duration, -1 keeps the current value.
	 */
	public void configure(Context context, boolean collectionEnabled, long minimumSessionDuration, long sessionTimeoutDuration) {
		// Read again on every configure call, so the field follows the most recent context passed
		// in.
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		// Set whether analytics collection is enabled for this app on this device.
		firebaseAnalytics.setAnalyticsCollectionEnabled(collectionEnabled);

		// Sets the minimum engagement time required before starting a session.
		if(minimumSessionDuration != -1) {
			firebaseAnalytics.setMinimumSessionDuration(minimumSessionDuration);
		}

		// Sets the duration of inactivity that terminates the current session.
		if(sessionTimeoutDuration != -1) {
			firebaseAnalytics.setSessionTimeoutDuration(sessionTimeoutDuration);
		}
	}

	/**
	 * Sets the current screen name, which specifies the current visual context in your
	 * app:
	 *
	 * @param activity           the current activity
	 * @param screenName         specifies the name of the current screen (optional)
	 * @param screenProviderName specifies the class name of the current screen (optional)
	 */
	public void setCurrentScreen(Activity activity, @Nullable String screenName, @Nullable String screenProviderName) {
		firebaseAnalytics.setCurrentScreen(activity, screenName, screenProviderName);
	}

	/**
	 * Logs an app event.
	 *
	 * @param name	the event name.
	 * @param params	parameters of the event.
	 */
	public void logEvent(String name, Bundle params) {
		firebaseAnalytics.logEvent(name, params);
	}

	/**
	 * 获取appInstance id
	 * @param completeListener 回调函数
	 */
	public void getAppInstanceId(OnCompleteListener<String> completeListener) {
		// The id arrives asynchronously. The listener runs when the task completes, whether it
		// succeeded or failed.
		Task<String> appInstanceId = firebaseAnalytics.getAppInstanceId();
		appInstanceId.addOnCompleteListener(completeListener);
	}


}
