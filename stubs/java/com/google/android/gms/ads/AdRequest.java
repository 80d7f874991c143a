package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (the SDK is not served here). Builder.b adds a test device,
 * Builder.a builds.
 */
public class AdRequest {

    public static class Builder {
        public Builder b(String testDeviceId) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
