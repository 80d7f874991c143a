/*
 * Builds property animators for a View's alpha, scale, translation and rotation, and composes them
 * into a three-phase dot animation. Each single-property factory wraps ObjectAnimator.ofFloat on a
 * View property constant and sets the duration only when it is positive. dotAnimatorSet plays all
 * its animators together and times its phases purely with start delays, so any change to one
 * phase's duration must be carried into the later delays. None of the returned animators is
 * started here.
 */
package com.veltazo.lib.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class SignalAnimUtil {

    public static ObjectAnimator obtainAlphaAnimator(View obj, long duration, float from, float to) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.ALPHA, from, to);
        // A zero or negative duration leaves the animator's default duration in place.
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    /**
     * With several values the property passes through each one in turn over the duration. With a
     * single value it animates from the property's current value to that value.
     */
    public static ObjectAnimator obtainAlphaAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.ALPHA, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    /**
     * Both axes get the same values and duration and start together, so the view scales uniformly.
     */
    public static AnimatorSet obtainScaleAnimator(View obj, long duration, float... values) {
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator animx = obtainScalexAnimator(obj, duration, values);
        ObjectAnimator animy = obtainScaleyAnimator(obj, duration, values);
        animSet.playTogether(animx, animy);
        return animSet;
    }

    public static ObjectAnimator obtainScalexAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.SCALE_X, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    public static ObjectAnimator obtainScaleyAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.SCALE_Y, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    public static ObjectAnimator obtainTranslatexAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.TRANSLATION_X, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }


    public static ObjectAnimator obtainTranslateyAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.TRANSLATION_Y, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    public static ObjectAnimator obtainRotationAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.ROTATION, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    public static ObjectAnimator obtainRotationYAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.ROTATION_Y, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    public static ObjectAnimator obtainRotationXAnimator(View obj, long duration, float... values) {
        ObjectAnimator an = ObjectAnimator.ofFloat(obj, View.ROTATION_X, values);
        if (duration > 0) {
            an.setDuration(duration);
        }
        return an;
    }

    /**
     * Grows the view from nothing while moving it out, pulses it in place, then shrinks it while
     * moving it back, over 700 + 900 + 700 = 2300 ms. The alpha argument sets the X offset and
     * scale sets the Y offset, both negated, so alpha 20 and scale 10 move the view 20 px left and
     * 10 px up.
     */
    public static AnimatorSet dotAnimatorSet(View view, float alpha, float scale) {

        final long translationDuration = 700;
        final long alphaDuration = 900;

        ObjectAnimator scaleXin = obtainScalexAnimator(view, translationDuration, 0, 1);
        ObjectAnimator scaleYin = obtainScaleyAnimator(view, translationDuration, 0, 1);
        ObjectAnimator moveDotX1 = SignalAnimUtil.obtainTranslatexAnimator(view, translationDuration, 0, -alpha);
        ObjectAnimator moveDotY1 = SignalAnimUtil.obtainTranslateyAnimator(view, translationDuration, 0, -scale);
        // Alpha dips to 0.75 and scale dips to 0.85, then both return to 1, so this phase ends in
        // the same state the entry phase left the view in.
        ObjectAnimator alpha1 = SignalAnimUtil.obtainAlphaAnimator(view, alphaDuration, 1, 0.75f, 0.8f, 0.85f, 1f, 0.85f, 0.8f, 0.75f, 1);
        ObjectAnimator scaleX1 = obtainScalexAnimator(view, alphaDuration, 1, 0.85f, 0.9f, 0.95f, 1f, 0.95f, 0.9f, 0.85f, 1);
        ObjectAnimator scaleY1 = obtainScaleyAnimator(view, alphaDuration, 1, 0.85f, 0.9f, 0.95f, 1f, 0.95f, 0.9f, 0.85f, 1);

        // The pulse starts exactly when the 700 ms entry animators end, so only one animator
        // drives each scale property at a time.
        alpha1.setStartDelay(translationDuration);
        scaleX1.setStartDelay(translationDuration);
        scaleY1.setStartDelay(translationDuration);

        ObjectAnimator moveDotX2 = SignalAnimUtil.obtainTranslatexAnimator(view, translationDuration, -alpha, 0);
        ObjectAnimator moveDotY2 = SignalAnimUtil.obtainTranslateyAnimator(view, translationDuration, -scale, 0);
        ObjectAnimator scaleX3 = obtainScalexAnimator(view, translationDuration, 1, 0);
        ObjectAnimator scaleY3 = obtainScaleyAnimator(view, translationDuration, 1, 0);
        // The exit phase runs from 1600 to 2300 ms and leaves the view at scale 0 in its original
        // position, the state the entry phase starts from.
        scaleX3.setStartDelay(translationDuration + alphaDuration);
        scaleY3.setStartDelay(translationDuration + alphaDuration);
        moveDotX2.setStartDelay(translationDuration + alphaDuration);
        moveDotY2.setStartDelay(translationDuration + alphaDuration);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXin
                , scaleYin
                , moveDotX1
                , moveDotY1
                , alpha1
                , scaleX1
                ,   scaleY1
                , scaleX3
                , scaleY3
                , moveDotX2
                , moveDotY2);
        return animatorSet;
    }
}
