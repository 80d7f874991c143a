package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's VideoOptions (the SDK is not served here). Builder.a(boolean) sets start
 * muted, Builder.a() builds.
 */
public class VideoOptions {

    public static class Builder {
        public Builder a(boolean startMuted) {
            return this;
        }

        public VideoOptions a() {
            return new VideoOptions();
        }
    }
}
