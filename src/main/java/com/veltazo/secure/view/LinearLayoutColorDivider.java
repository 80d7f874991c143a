/*
 * Draws solid-colour dividers between RecyclerView items laid out in one direction. The
 * constructor converts the dp size to pixels once. getItemOffsets reserves that many pixels after
 * every item, to the right when horizontal and below otherwise. onDraw paints the colour into that
 * gap after each attached child except the last. Both methods branch on the same orientation
 * value, so it has to agree with the list's layout manager.
 */
package com.veltazo.secure.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearLayoutColorDivider extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    /**
     * Pixel thickness rounded from dp, so dpSize 1 at density 1.5 gives 2 px.
     */
    private final int dividerSize;

    private final int orientation;

    @SuppressWarnings("deprecation")
    public LinearLayoutColorDivider(Resources res, @ColorRes int dividerColor, int dpSize, int orientation) {
        //noinspection deprecation
        divider = new ColorDrawable(res.getColor(dividerColor));
        // dpSize in pixels, used both for the drawn strip and for the gap reserved in getItemOffsets.
        dividerSize = Math.round(dpSize * res.getDisplayMetrics().density);
        // Any value other than LinearLayoutManager.HORIZONTAL is treated as vertical by both
        // onDraw and getItemOffsets.
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {

            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            // The loop stops one short of childCount, so nothing is drawn after the last attached
            // child. The strip starts just past the child's right margin and spans the padded
            // height.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int left = child.getRight() + params.rightMargin;
                int right = left + dividerSize;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Vertical case: the strip starts below the child's bottom margin and runs across
                // the padded width.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + dividerSize;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item, including the last, gets the gap, so the list also ends with a blank
        // dividerSize strip.
        if (orientation == LinearLayoutManager.HORIZONTAL)
            outRect.set(0, 0, dividerSize, 0);
        else
            outRect.set(0, 0, 0, dividerSize);
    }

}
