package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's FlurryAgent (the SDK is not served here): each event is written to the log
 * under the tag StandInAnalytics.
 */
public class FlurryAgent {
    private static FlurryAgentListener listener;

    public static void onStartSession(Context context, String apiKey) {
        Log.i("StandInAnalytics", "flurry session start");
        if (listener != null) listener.onSessionStarted();
    }

    public static void onEndSession(Context context) {
        Log.i("StandInAnalytics", "flurry session end");
    }

    public static void onPageView() {
        Log.i("StandInAnalytics", "flurry page view");
    }

    /**
     * Only written to the log here; Flurry sends events to its servers.
     */
    public static void logEvent(String eventId) {
        Log.i("StandInAnalytics", "flurry " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i("StandInAnalytics", "flurry " + eventId + " " + parameters);
    }

    public static class Builder {
        private FlurryAgentListener agentListener;

        /**
         * Ignored here, as are the log level, pulse and crash-capture options; only the listener
         * is kept.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            agentListener = listener;
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String apiKey) {
            listener = agentListener;
            Log.i("StandInAnalytics", "flurry initialized");
        }
    }
}
