/*
 * An image view whose height always follows its width at a 500:900 ratio, whatever height the
 * parent offers.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class NativeAdImgView extends AppCompatImageView {
    private float aspectRatio = 500f / 900f;

    public NativeAdImgView(Context context) {
        super(context);
    }

    public NativeAdImgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdImgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width size is used and the height spec is ignored. For example, a width of 900
        // gives a height of 500, and 1080 gives 600 after truncation.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * aspectRatio);
        setMeasuredDimension(width, height);
    }
}
