package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's VideoOptions (the SDK is not served here).
 */
public class VideoOptions {

    public static class Builder {
        /**
         * The setting is dropped here, unlike AdMob.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
