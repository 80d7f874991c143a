/*
 * An ad layout that inflates view_conn_succ_ad into itself and binds only the main image and the
 * ad-choices container. No title, description, action or icon view is bound, so refreshViews here
 * only loads the image. Tapping the image passes actionUrl to AppUtil.openPlaystore when it is
 * non-empty.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.secure.R;

public class ConnectedNativeAd extends BaseAdView implements View.OnClickListener{
    private OnAdListener onAdListener;
    private FrameLayout adChoicesContainer;

    public ConnectedNativeAd(@NonNull Context context) {
        super(context);
    }

    public ConnectedNativeAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init() {
        super.init();
        LayoutInflater.from(context).inflate(R.layout.view_conn_succ_ad, this, true);


        adImg = (ImageView) findViewById(R.id.ad_img);
        adChoicesContainer = (FrameLayout) findViewById(R.id.ad_adchoices_contaienr);

        setClickListeners(this, adImg);
    }

    @Override
    public void addAdChoices(View view) {
        // Clearing first stops repeated calls from stacking labels. A null view falls back to the
        // img_ad_label drawable.
        adChoicesContainer.removeAllViews();
        if (view == null) {
            ImageView adChoices = new ImageView(context);
            adChoices.setImageResource(R.drawable.img_ad_label);
            adChoicesContainer.addView(adChoices);
        } else {
            adChoicesContainer.addView(view);
        }
    }

    public void setOnAdListener(OnAdListener onAdListener) {
        this.onAdListener = onAdListener;
    }

    @Override
    public void onClick(View v) {
        // init registers only the image with this listener, so no other view reaches this method.
        if (v == adImg) {
            if (!TextUtils.isEmpty(actionUrl)) {
                AppUtil.openPlaystore(context, actionUrl);
            }
        }
    }

    public interface OnAdListener {
    }
    
}
