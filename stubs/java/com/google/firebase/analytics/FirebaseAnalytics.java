package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Analytics (the SDK is not served here): each event is written to the log
 * under the tag StandInAnalytics.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Ignored here, like the timeout below, unlike the SDK.
     */
    public void setMinimumSessionDuration(long millis) {
    }

    public void setSessionTimeoutDuration(long millis) {
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        if (enabled) Log.i("StandInAnalytics", "firebase screen " + screenName);
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) Log.i("StandInAnalytics", "firebase " + name + " " + params);
    }

    /**
     * Succeeds with no id, as this Task keeps no result.
     */
    public Task<String> getAppInstanceId() {
        Task<String> task = new Task<>();
        task.complete(true);
        return task;
    }
}
