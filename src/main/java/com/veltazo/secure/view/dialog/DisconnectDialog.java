/*
 * Holds a caller-supplied view inside a frame of the dialog_disconn layout, on top of the ad
 * dialog base: initViews runs the base setup, inflates the layout and keeps the frame, and
 * setContent later swaps the given view into it.
 */
package com.veltazo.secure.view.dialog;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.veltazo.secure.R;
import com.veltazo.secure.view.ad.AdDialog;

/**
 * Purpose: 斷開連接時的廣告Dialog
 */

public class DisconnectDialog extends AdDialog {

    private FrameLayout container;

    public DisconnectDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        super.initViews();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog_disconn);
        container = (FrameLayout) findViewById(R.id.dis_container);
    }

    /**
     * Needs initViews to have run first, since container is null until then; clearing first keeps
     * at most one child, so a second call replaces the earlier view instead of stacking it.
     */
    public void setContent(View contentView) {
        container.removeAllViews();
        container.addView(contentView);
    }
}
