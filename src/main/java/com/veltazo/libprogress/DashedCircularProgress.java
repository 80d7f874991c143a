/*
 * Draws a dashed ring and a dashed arc whose sweep follows value, where 100 is a full circle.
 * Every animated change goes through animateTo, which replaces any running animator with a linear
 * one starting from the current value; each frame writes value and redraws. status only picks the
 * arc colour, and duration applies only to setValue.
 */
package com.veltazo.libprogress;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A dashed ring with a progress arc from 0 to 100. setValue animates to a value over the set
 * duration; the other animations take the time given to them. The arc is drawn in the strong
 * colour while the status is PROGRESS.
 */
public class DashedCircularProgress extends View {

    public enum DashStatus {
        IDLE, PROGRESS
    }

    private static final int RING_COLOR = 0xFFBBDEFB;
    private static final int PROGRESS_COLOR = 0xFF1565C0;
    private static final int IDLE_COLOR = 0xFF90CAF9;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private DashStatus status = DashStatus.IDLE;
    private float value = 0;
    /**
     * Default time for setValue: 30 seconds.
     */
    private int duration = 30 * 1000;
    private ValueAnimator animator;

    public DashedCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels; e.g. density 2 gives a 16 px stroke with dashes 8 px on and 8 px off.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(RING_COLOR);
        ringPaint.setPathEffect(new DashPathEffect(new float[]{stroke / 2, stroke / 2}, 0));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setPathEffect(new DashPathEffect(new float[]{stroke / 2, stroke / 2}, 0));
    }

    public void setStatusWithInvalidate(DashStatus status) {
        this.status = status;
        invalidate();
    }

    /**
     * Sets the value at once, without animating.
     */
    public void setLast(float last) {
        // Does not stop a running animation, whose next frame overwrites this value.
        value = last;
        invalidate();
    }

    /**
     * Animates from the current value to this one over the set duration.
     */
    public void setValue(float target) {
        animateTo(target, duration, null);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Fills the ring from the current value within the given time.
     */
    public void forceRestartAnimaInMillisSecond(int millis, Animator.AnimatorListener listener) {
        animateTo(100, millis, listener);
    }

    /**
     * Empties the ring from the current value within the given time.
     */
    public void cancelAnimationInMillisSecond(int millis, Animator.AnimatorListener listener) {
        animateTo(0, millis, listener);
    }

    public void cancelAnimation() {
        if (animator != null) {
            // Leaves value where the animation reached; listeners still attached hear its end.
            animator.cancel();
        }
    }

    public void removeAllListener() {
        if (animator != null) {
            // Removes the update listener too, so a running animation stops moving value while its
            // timer goes on.
            animator.removeAllListeners();
        }
    }

    private void animateTo(float target, int millis, Animator.AnimatorListener listener) {
        // The running animation's listeners are dropped first, so replacing it does not report its
        // end.
        removeAllListener();
        cancelAnimation();
        // Starting from value keeps the arc continuous; millis is the total time whatever the
        // distance, e.g. 40 to 100 in 3000 ms moves 2 units per 100 ms.
        animator = ValueAnimator.ofFloat(value, target);
        animator.setDuration(millis);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by a full stroke width keeps the
        // ring inside the view with half a stroke of margin.
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        arcPaint.setColor(status == DashStatus.PROGRESS ? PROGRESS_COLOR : IDLE_COLOR);
        // -90 degrees starts at 12 o'clock and the sweep runs clockwise; e.g. value 25 sweeps 90
        // degrees to 3 o'clock. value is not clamped.
        canvas.drawArc(bounds, -90, 360 * value / 100f, false, arcPaint);
    }
}
