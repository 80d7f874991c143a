package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError (the SDK is not served here). The stand-in's
 * loads never fail, so it makes none; the app only reads its code and message.
 */
public abstract class AdError {
    /**
     * Abstract here; the SDK's AdError is a concrete class.
     */
    public abstract int getErrorCode();

    public abstract String getErrorMessage();
}
