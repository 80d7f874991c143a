/*
 * An ad layout inflated from view_native_ad. It binds every ad field view from the base class,
 * plus its main and top sections and the ad-choices container. Only the action view is clickable,
 * and a tap on it passes actionUrl to AppUtil.openPlaystore when that is non-empty. Callers can
 * recolour the title, description and action text from color resources, and can reach the main and
 * top layouts through the getters to restyle them.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.secure.R;

public class StartNativeAd extends BaseAdView implements View.OnClickListener {

    private LinearLayout mainLayout, topLayout;
    private FrameLayout adChoicesContainer;

    public StartNativeAd(Context context) {
        super(context);
    }

    public StartNativeAd(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StartNativeAd(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        super.init();
        LayoutInflater.from(context).inflate(R.layout.view_native_ad, this, true);

        mainLayout = (LinearLayout) findViewById(R.id.ad_main);
        adImg = (ImageView) findViewById(R.id.ad_img);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        adTitle = (TextView) findViewById(R.id.ad_title);
        adDesc = (TextView) findViewById(R.id.ad_des);
        adAction = (TextView) findViewById(R.id.ad_action);
        topLayout = (LinearLayout) findViewById(R.id.ad_top_layout);
        adChoicesContainer = (FrameLayout) findViewById(R.id.ad_adchoices_contaienr);

        // Only adAction is registered, so onClick's switch sees no other id.
        setClickListeners(this, adAction);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id rather than identity, so any view with the id ad_action that is
        // given this listener would behave the same.
        switch (v.getId()) {
            case R.id.ad_action:
                if (!TextUtils.isEmpty(actionUrl)) {
                    AppUtil.openPlaystore(context, actionUrl);
                }
                break;
        }
    }

    @Override
    public void addAdChoices(View view) {
        // Clearing before adding keeps exactly one child in the container. A null view falls back
        // to the img_ad_label drawable.
        adChoicesContainer.removeAllViews();
        if (view == null) {
            ImageView adChoices = new ImageView(context);
            adChoices.setImageResource(R.drawable.img_ad_label);
            adChoicesContainer.addView(adChoices);
        } else {
            adChoicesContainer.addView(view);
        }
    }

    /**
     * The argument is a color resource id resolved through getResources, not a color value. If the
     * title view is null, nothing happens.
     */
    public void setTitleTextColor(@ColorRes int color) {
        if (adTitle != null) {
            adTitle.setTextColor(getResources().getColor(color));
        }
    }

    public void setAdDescTextColor(@ColorRes int color) {
        if (adDesc != null) {
            adDesc.setTextColor(getResources().getColor(color));
        }
    }

    public void setAdActionTextColor(@ColorRes int color) {
        if (adAction != null) {
            adAction.setTextColor(getResources().getColor(color));
        }
    }

    public LinearLayout getMain() {
        return mainLayout;
    }

    public LinearLayout getAdTopLayout() {
        return topLayout;
    }
}
