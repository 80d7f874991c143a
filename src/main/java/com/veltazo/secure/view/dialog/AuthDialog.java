/*
 * Shows a dialog from the dialog_auth layout that closes when tapped: initViews builds it, a touch
 * outside cancels it, and a click anywhere on its container dismisses it.
 */
package com.veltazo.secure.view.dialog;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseDialog;

public class AuthDialog extends BaseDialog {

    public AuthDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean shouldCancelOnTouchOutside() {
        return true;
    }

    @Override
    public void initViews() {
        // Below API level 20 the title bar is removed; this must come before setContentView,
        // because a window feature cannot be requested once content is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog_auth);
        findViewById(R.id.auth_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
