/*
 * Builds an expanding FAQ list in which each row shows a question from the "q" field of a JSON
 * object and a hidden answer from its "a" field. Tapping the question or its icon runs
 * toggleAnswer: a visible answer collapses, and a hidden one is shown and grows from zero height.
 * Each answer's full height is measured the first time it opens and kept in a map keyed by adapter
 * position, so later toggles animate straight to it. The animations write the answer's layout
 * height directly, which is why binding resets that height before a row is reused.
 */
package com.veltazo.secure.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.base.BaseRecyclerAdapter;
import com.veltazo.secure.adapter.base.BaseRecyclerHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends BaseRecyclerAdapter {

    private JSONArray data;
    /**
     * Measured answer heights by position; toggleAnswer's pre-draw pass fills it, and both of its
     * branches read it.
     */
    private Map<Integer, Integer> heights;

    public FaqAdapter(@NonNull Context context,
                      @Nullable OnItemClickListener listener,
                      JSONArray data) {
        super(context, listener);
        this.data = data;
        heights = new HashMap<>();
    }

    /**
     * Create view holder
     */
    public FaqHolder createFaqHolder(ViewGroup parent, int viewType) {
        return new FaqHolder(inflater.inflate(
                R.layout.view_faq_item, parent, false));
    }

    /**
     * Bind view holder
     */
    public void bindFaqHolder(final FaqHolder holder, final int position) {
        JSONObject obj = (JSONObject) getItem(position);

        holder.questionView.setText(obj.optString("q"));
        holder.answerView.setText(obj.optString("a"));
        // A reused row starts closed at its natural height, whatever the previous item showed.
        ViewUtil.hideView(holder.answerView);
        // Collapsing leaves the height parameter at 0. Without restoring WRAP_CONTENT, the next
        // first-time opening on this holder would measure, and cache, a height of 0.
        holder.answerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        holder.questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAnswer(holder.answerView, position);
            }
        });

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAnswer(holder.answerView, position);
            }
        });
    }

    @Override
    public void bindItem(BaseRecyclerHolder holder, int position) {
        bindFaqHolder((FaqHolder) holder, position);
    }

    @Override
    public BaseRecyclerHolder inflateHolder(ViewGroup viewGroup, int position) {
        return createFaqHolder(viewGroup, position);
    }

    /**
     * JSONArray.get throws JSONException for an index with no value; the exception is printed and
     * null is returned.
     */
    public Object getItem(int position) {
        Object obj = null;
        try {
            obj = data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public int getDataCount() {
        return data == null ? 0 : data.length();
    }

    /**
     * Show or hide answer
     */
    private void toggleAnswer(final View view, final int position) {
        if (view.getVisibility() == View.VISIBLE) {
            // With no cached height there is nothing to animate from, so the answer is hidden at
            // once.
            if (heights != null && heights.containsKey(position)) {
                int finalHeight = heights.get(position);
                collapseView(view, finalHeight);
            } else {
                ViewUtil.hideView(view);
            }
        } else {
            // The answer is shown first so it takes part in layout and can be measured.
            ViewUtil.showView(view);

            if (heights != null && heights.containsKey(position)) {
                int finalHeight = heights.get(position);
                expandView(view, finalHeight);
            } else {
                // On the first opening the height is unknown until the next layout pass, so
                // measuring waits for the pre-draw callback.
                view.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // This is a one-shot listener; removing it first stops later
                                // frames from measuring and expanding again.
                                view.getViewTreeObserver().removeOnPreDrawListener(this);
                                int finalHeight = view.getMeasuredHeight();
                                if (heights != null)
                                    heights.put(position, finalHeight);
                                expandView(view, finalHeight);
                                // Returning false cancels this frame, so the answer is not drawn
                                // once at full height before the animation starts from 0.
                                return false;
                            }
                        });
            }
        }
    }

    /**
     * Animate to expand view
     */
    private void expandView(final View view, final int finalHeight) {
        // Height and fade run together, and setDuration on the set gives both animations 400 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator viewAnim = ValueAnimator.ofInt(0, finalHeight);

        viewAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Each frame writes the animated pixel height into the layout params and reapplies
                // them to request layout. For example, a 200-pixel answer is at about 100 pixels
                // halfway through the 400 ms.
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });

        // The last two arguments run 0 then 1 here, and 1 then 0 in collapseView.
        ObjectAnimator alphaAnim = SignalAnimUtil.obtainAlphaAnimator(view, -1, 0, 1);
        animatorSet.playTogether(viewAnim, alphaAnim);
        animatorSet.setDuration(400);
        animatorSet.start();
    }

    /**
     * Animate to collapse view
     */
    private void collapseView(final View view, final int finalHeight) {
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator viewAnim = ValueAnimator.ofInt(finalHeight, 0);

        viewAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });

        // Only the end event matters: once the height reaches 0, the view goes to
        // ViewUtil.hideView, and the next toggle branches on whether it is VISIBLE.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewUtil.hideView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ObjectAnimator alphaAnim = SignalAnimUtil.obtainAlphaAnimator(view, -1, 1, 0);
        // The text stays fully opaque for the first 50 ms while the row already starts shrinking.
        alphaAnim.setStartDelay(50);
        animatorSet.playTogether(viewAnim, alphaAnim);
        animatorSet.setDuration(400);
        animatorSet.start();
    }

    /**
     * View holder
     */
    public class FaqHolder extends BaseRecyclerHolder {
        private TextView questionView;
        private ImageView iconView;
        private TextView answerView;

        public FaqHolder(View itemView) {
            super(itemView);
            questionView = (TextView) itemView.findViewById(R.id.faq_title);
            iconView = (ImageView) itemView.findViewById(R.id.faq_icon);
            answerView = (TextView) itemView.findViewById(R.id.faq_answer);
        }
    }
}
