/*
 * A press effect as a View.OnTouchListener. A 100 ms animation scales the view to 0.85 on down and
 * back to 1 on up or cancel. Where the finger lifts decides between onClick2 and onCancel.
 */
package com.veltazo.secure.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a view while it is pressed. Lifting the finger inside the view is a click (onClick2);
 * lifting it outside, or a cancelled gesture, is onCancel.
 */
public abstract class ScaleTouchListener implements View.OnTouchListener {

    private static final float PRESSED_SCALE = 0.85f;

    public abstract void onPress(View view);

    public abstract void onCancel(View view);

    public abstract void onClick2(View view);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scale(view, PRESSED_SCALE);
                onPress(view);
                break;
            case MotionEvent.ACTION_UP:
                scale(view, 1f);
                // Event coordinates are relative to the view, so 0 to width and 0 to height is
                // inside it. On a view 200 wide, an up at x = -5 or x = 210 calls onCancel.
                if (event.getX() >= 0 && event.getX() <= view.getWidth()
                        && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                    onClick2(view);
                } else {
                    onCancel(view);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                scale(view, 1f);
                onCancel(view);
                break;
            default:
                break;
        }
        // Returning true consumes every event, so the view's own click and long-press handling
        // never runs, and clicks arrive only through onClick2.
        return true;
    }

    private void scale(View view, float scale) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(100).start();
    }
}
