/*
 * Wraps a CountDownTimer that reports the remaining whole seconds to a SplashFragment and calls
 * its skip() when time runs out.
 */
package com.veltazo.secure.helper;

import android.os.CountDownTimer;

import com.veltazo.secure.fragment.SplashFragment;

public class SplashCountdown {
    private final static String TAG = SplashCountdown.class.getName();
    private int startSeconds;
    private int remainingSeconds;
    private int intervalSeconds;
    private TickTimer timer;
    private SplashFragment listener;

    public SplashCountdown(int seconds, int interval) {
        // With the extra second, seconds = 3 starts at 4000 ms, and the first tick, just under
        // that, truncates to 3.
        this.startSeconds = seconds + 1;
        this.intervalSeconds = interval;
        this.remainingSeconds = startSeconds;
    }

    private void recreateTimer() {
        cancelTimer();
        // The timer is built from remainingSeconds, so start() after cancelTimer() resumes from
        // the last reported second rather than the original length.
        timer = new TickTimer(remainingSeconds * 1000, intervalSeconds * 1000);
    }

    public void start() {
        recreateTimer();
        timer.start();
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setCountDownListener(SplashFragment listener) {
        this.listener = listener;
    }

    private class TickTimer extends CountDownTimer {

        public TickTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millis) {
            remainingSeconds = (int) (millis / 1000);

            if (listener != null) {
                listener.updateCountdown(remainingSeconds);
            }
        }

        @Override
        public void onFinish() {
            // Reports 0 before skip(); with no listener, the timer simply ends.
            if (listener != null) {
                listener.updateCountdown(0);
                listener.skip();
            }
        }
    }
}
