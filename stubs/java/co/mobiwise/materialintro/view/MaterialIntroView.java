package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * Stand-in for MaterialIntroView (the library is not served here): an overlay with the guide text
 * over the activity's content; dismiss() removes it. Its Builder keeps the settings it is given
 * and show() shows the overlay. A tap on the overlay closes it and, with perform-click set, taps the
 * spot that the target view marks, so the view there gets the click.
 */
public class MaterialIntroView extends FrameLayout {
    private View target;
    private boolean performClick;

    public MaterialIntroView(Context context) {
        super(context);
        // A plain dim overlay covering the whole content; the library draws a focus shape cut out
        // around the target, and this stub draws none.
        setBackgroundColor(0xB0000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (performClick && target != null) {
                    tapTarget();
                }
            }
        });
    }

    private void tapTarget() {
        int[] location = new int[2];
        target.getLocationInWindow(location);
        float x = location[0] + target.getWidth() / 2f;
        float y = location[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = target.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Dismisses the guide.
     */
    public void dismiss() {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence text;
        private View target;
        private boolean performClick;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setSkipTouch(boolean skipTouch) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            this.performClick = performClick;
            return this;
        }

        public Builder enableInfo(boolean infoEnabled) {
            return this;
        }

        public Builder setCircle(boolean circle) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            return this;
        }

        /**
         * Ignored, so the guide shows at once; the library waits this long before showing it.
         */
        public Builder setDelayMillis(int delayMillis) {
            return this;
        }

        public Builder enableDotView(boolean dotViewEnabled) {
            return this;
        }

        public Builder setRestorable(boolean restorable) {
            return this;
        }

        public Builder enableDismissText(boolean dismissTextEnabled) {
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            text = infoText;
            return this;
        }

        public Builder setShape(ShapeType shape) {
            return this;
        }

        public Builder setTarget(View targetView) {
            target = targetView;
            return this;
        }

        /**
         * Ignored, so the guide shows on every call; the library records the usage id and shows
         * each id only once.
         */
        public Builder setUsageId(String usageId) {
            return this;
        }

        /**
         * Shows the guide over the activity's content and returns it.
         */
        public MaterialIntroView show() {
            MaterialIntroView view = new MaterialIntroView(activity);
            view.target = target;
            view.performClick = performClick;
            TextView info = new TextView(activity);
            info.setText(text);
            info.setTextColor(Color.WHITE);
            info.setTextSize(18);
            info.setPadding(48, 48, 48, 48);
            view.addView(info, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
