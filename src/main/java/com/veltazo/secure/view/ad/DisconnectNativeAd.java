/*
 * A dialog-style ad layout inflated from dialog_native_ad. It binds every ad field view from the
 * base class, plus a dialog title, OK and cancel buttons, a content section and the ad-choices
 * container. OK and cancel taps go to an OnBtnClickListener that the caller sets, and a tap on the
 * action view passes actionUrl to AppUtil.openPlaystore. setOkText and setCancelText take the
 * button labels from string resources, and hideContentLayout lets the caller hide the ad content
 * section.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;

public class DisconnectNativeAd extends BaseAdView implements View.OnClickListener {
    private TextView dialogTitle, cancelButton, okButton;
    private OnBtnClickListener btnClickListener;
    private LinearLayout contentLayout;
    private FrameLayout adChoicesContainer;

    public DisconnectNativeAd(@NonNull Context context) {
        super(context);
    }

    public DisconnectNativeAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init() {
        super.init();
        LayoutInflater.from(context).inflate(R.layout.dialog_native_ad, this, true);

        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        adImg = (ImageView) findViewById(R.id.ad_img);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        adTitle = (TextView) findViewById(R.id.ad_title);
        adDesc = (TextView) findViewById(R.id.ad_des);
        adAction = (TextView) findViewById(R.id.ad_action);
        cancelButton = (TextView) findViewById(R.id.ad_cancel);
        okButton = (TextView) findViewById(R.id.ad_ok);
        contentLayout = (LinearLayout) findViewById(R.id.ad_content_layout);
        adChoicesContainer = (FrameLayout) findViewById(R.id.ad_adchoices_contaienr);

        // The image, icon, title and description are not registered, so taps on them do nothing
        // here.
        setClickListeners(this, okButton, cancelButton, adAction);
    }

    @Override
    public void addAdChoices(View view) {
        // Clearing first means each call leaves exactly one child. A null view falls back to the
        // default label drawable.
        adChoicesContainer.removeAllViews();
        if (view == null) {
            ImageView adChoices = new ImageView(context);
            adChoices.setImageResource(R.drawable.img_ad_label);
            adChoicesContainer.addView(adChoices);
        } else {
            adChoicesContainer.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so only the three registered views do anything. If no
        // listener is set, OK and cancel taps are dropped.
        if (v == okButton) {
            if (btnClickListener != null) {
                btnClickListener.onOkClick();
            }
        } else if (v == cancelButton) {
            if (btnClickListener != null) {
                btnClickListener.onCancelClick();
            }
        } else if (adAction == v) {
            // A null or empty action URL makes the action tap do nothing.
            if (!TextUtils.isEmpty(actionUrl)) {
                AppUtil.openPlaystore(context, actionUrl);
            }
        }
    }

    /**
     * okButton is null only when the layout has no ad_ok view, and then the text is ignored.
     */
    public void setOkText(@StringRes int textId) {
        if (okButton != null) {
            okButton.setText(textId);
        }
    }

    public void setCancelText(@StringRes int textId) {
        if (cancelButton != null) {
            cancelButton.setText(textId);
        }
    }

    public void setOnBtnClickListener(OnBtnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
    }

    public void hideContentLayout() {
        ViewUtil.hideView(contentLayout);
    }

    public interface OnBtnClickListener {
        void onOkClick();
        void onCancelClick();
    }

}
