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

import co.mobiwise.materialintro.c.b;
import co.mobiwise.materialintro.c.c;
import co.mobiwise.materialintro.c.f;

/**
 * Stand-in for MaterialIntroView (the library is not served here): an overlay with the guide text
 * over the activity's content; a() removes it. Its builder `a` keeps the settings it is given and
 * b() shows the overlay. A tap on the overlay closes it and, with perform-click set, taps the
 * spot that the target view marks, so the view there gets the click.
 */
public class MaterialIntroView extends FrameLayout {
    private View target;
    private boolean performClick;

    public MaterialIntroView(Context context) {
        super(context);
        setBackgroundColor(0xB0000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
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
    public void a() {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class a {
        private final Activity activity;
        private CharSequence text;
        private View target;
        private boolean performClick;

        public a(Activity activity) {
            this.activity = activity;
        }

        public a c(boolean skipTouch) {
            return this;
        }

        public a d(boolean performClick) {
            this.performClick = performClick;
            return this;
        }

        public a f(boolean infoEnabled) {
            return this;
        }

        public a g(boolean circle) {
            return this;
        }

        public a a(c focusGravity) {
            return this;
        }

        public a a(b focusType) {
            return this;
        }

        public a a(int delayMillis) {
            return this;
        }

        public a a(boolean dotViewEnabled) {
            return this;
        }

        public a e(boolean restorable) {
            return this;
        }

        public a b(boolean dismissTextEnabled) {
            return this;
        }

        public a a(CharSequence infoText) {
            text = infoText;
            return this;
        }

        public a a(f shape) {
            return this;
        }

        public a a(View targetView) {
            target = targetView;
            return this;
        }

        public a a(String usageId) {
            return this;
        }

        /**
         * Shows the guide over the activity's content and returns it.
         */
        public MaterialIntroView b() {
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
