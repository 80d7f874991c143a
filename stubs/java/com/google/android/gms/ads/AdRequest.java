package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (the SDK is not served here).
 */
public class AdRequest {

    public static class Builder {
        /**
         * The id is dropped here; AdMob marks that device for test ads.
         */
        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
