package com.flurry.android;

/**
 * Stand-in for Flurry's FlurryAgentListener (the SDK is not served here).
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
