/*
 * Abstract FrameLayout base for the ad views: each subclass gets the ad's data as a Bundle through
 * setBundle and shows it in its own layout. The three constructors only pass their arguments on to
 * FrameLayout.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 这是各种广告类型的View的基类
 */
public abstract class AbsAdView extends FrameLayout {

    public AbsAdView(@NonNull Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form when the view is declared in XML.
     */
    public AbsAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置包含广告信息的Bundle
     * @param bundle : 包含广告信息
     */
    public abstract void setBundle(Bundle bundle);
}
