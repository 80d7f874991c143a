/*
 * A dialog with the ad theme that stays open when the user taps outside it and builds no views of
 * its own.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseDialog;

public class AdDialog extends BaseDialog {

    public AdDialog(@NonNull Context context) {
        super(context, R.style.Theme_Ad);
    }

    @Override
    public boolean shouldCancelOnTouchOutside() {
        return false;
    }

    @Override
    public void initViews() {
    }
}
