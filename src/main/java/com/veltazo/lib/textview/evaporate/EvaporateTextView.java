/*
 * Animates a text change from a character diff: animateText records both texts, their
 * per-character widths and the diff, sets the new text at once and starts a 0-to-1 animator whose
 * value onDraw reads each frame. While progress is below 1, onDraw replaces TextView drawing; at 1
 * it hands drawing back to TextView and the listeners are told.
 */
package com.veltazo.lib.textview.evaporate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veltazo.lib.textview.base.AnimationListener;
import com.veltazo.lib.textview.base.CharacterDiffResult;
import com.veltazo.lib.textview.base.CharacterUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes its text with an evaporate effect: characters kept from the old text slide to their new
 * places, the others float up and fade out while the new ones rise and fade in.
 */
public class EvaporateTextView extends TextView {

    private static final long DURATION = 600;

    /**
     * Listeners accumulate: each setAnimationListener call adds one, and they stay until
     * removeAllAnimationListener.
     */
    private final List<AnimationListener> listeners = new ArrayList<>();
    private final List<Float> oldWidths = new ArrayList<>();
    private final List<Float> newWidths = new ArrayList<>();
    private List<CharacterDiffResult> differentList = new ArrayList<>();
    private CharSequence oldText = "";
    private CharSequence newText = "";
    /**
     * 1 means no change is animating and onDraw falls through to TextView; 0 is the start of a
     * change.
     */
    private float progress = 1;
    private ValueAnimator animator;

    public EvaporateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public void removeAllAnimationListener() {
        listeners.clear();
    }

    public void animateText(CharSequence text) {
        // Cancelling the previous run makes its end listener fire, which sets progress to 1 and
        // notifies the listeners before this run resets progress.
        if (animator != null) {
            animator.cancel();
        }
        oldText = getText();
        newText = text;
        measureWidths(oldText, oldWidths);
        measureWidths(newText, newWidths);
        differentList = CharacterUtils.diff(oldText, newText);
        // The view holds the new text right away, so layout, getText and a normal draw already
        // match the end state.
        setText(text);

        progress = 0;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the final state even when the run was cancelled before reaching 1.
                progress = 1;
                invalidate();
                for (AnimationListener listener : new ArrayList<>(listeners)) {
                    listener.onAnimationEnd(EvaporateTextView.this);
                }
            }
        });
        animator.start();
    }

    private void measureWidths(CharSequence text, List<Float> widths) {
        widths.clear();
        for (int i = 0; i < text.length(); i++) {
            widths.add(getPaint().measureText(String.valueOf(text.charAt(i))));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress >= 1) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // setColor also resets the paint's alpha, so the text colour's alpha is read after it and
        // restored at the end.
        paint.setColor(getCurrentTextColor());
        int alpha = paint.getAlpha();
        float start = getCompoundPaddingLeft();
        float baseline = getBaseline();
        // Vertical travel of a fading character; e.g. a 40 px text size gives 24 px, so at
        // progress 0.5 old characters sit 12 px above the baseline.
        float rise = getTextSize() * 0.6f;

        for (int i = 0; i < oldText.length(); i++) {
            // -1 means the character is not kept; any other value is passed to getOffset with the
            // new widths as its target position.
            int move = CharacterUtils.needMove(i, differentList);
            if (move != -1) {
                // From the old place at progress 0 to the new place at 1.
                float x = CharacterUtils.getOffset(i, move, progress, start, start, newWidths, oldWidths);
                paint.setAlpha(alpha);
                canvas.drawText(String.valueOf(oldText.charAt(i)), x, baseline, paint);
            } else {
                // Fades out linearly: at alpha 255 and progress 0.5 the character is drawn at 127.
                paint.setAlpha((int) (alpha * (1 - progress)));
                float x = CharacterUtils.getOffset(i, i, 0, start, start, oldWidths, oldWidths);
                canvas.drawText(String.valueOf(oldText.charAt(i)), x, baseline - rise * progress, paint);
            }
        }
        for (int j = 0; j < newText.length(); j++) {
            // Kept characters were already drawn by the old-text loop, so only new characters rise
            // into place and fade in here.
            if (!CharacterUtils.stayHere(j, differentList)) {
                paint.setAlpha((int) (alpha * progress));
                float x = CharacterUtils.getOffset(j, j, 0, start, start, newWidths, newWidths);
                canvas.drawText(String.valueOf(newText.charAt(j)), x, baseline + rise * (1 - progress), paint);
            }
        }
        paint.setAlpha(alpha);
    }
}
