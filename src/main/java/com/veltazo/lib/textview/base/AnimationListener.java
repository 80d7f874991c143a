/*
 * Passes the finished view, so one listener can serve several text views.
 */
package com.veltazo.lib.textview.base;

import android.widget.TextView;

/**
 * Told when an animated text change has finished.
 */
public interface AnimationListener {
    void onAnimationEnd(TextView textView);
}
