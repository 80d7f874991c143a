/*
 * Lets a subclass implement only onAnimationFinished. The start, cancel and repeat callbacks are
 * empty.
 */
package com.veltazo.secure.touch;

import android.animation.Animator;

/**
 * Animator listener that only cares about the end, which it hands to onAnimationFinished.
 */
public abstract class AnimationListener2 implements Animator.AnimatorListener {

    public abstract void onAnimationFinished(Animator animation);

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android's Animator also calls onAnimationEnd after onAnimationCancel, so a cancelled
        // animation reaches onAnimationFinished too.
        onAnimationFinished(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
