/*
 * Shows a system progress dialog that closes itself: each show call posts a delayed task on the
 * handler made at construction, and after delayMillis that task asks DialogHelper to dismiss the
 * dialog against the stored context.
 */
package com.veltazo.secure.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.veltazo.lib.utils.Log;
import com.veltazo.secure.helper.DialogHelper;

/**
 * Purpose: 展示加载动画，1秒后dismiss
 */

public class LoadingDialog extends ProgressDialog {

    private Context context;
    private Handler handler;
    /**
     * Milliseconds from each show until the automatic dismiss.
     */
    private long delayMillis = 1000;

    public LoadingDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        handler = new Handler();
    }

    public void setDialogMessage(String message) {
        this.setMessage(message);
    }

    public void setDialogCancelable(boolean cancelable) {
        this.setCancelable(cancelable);
    }

    @Override
    public void show() {
        super.show();
        if (handler == null) {
            handler = new Handler();
        }
        // Each call posts its own task and none is removed, so repeated shows each schedule a
        // dismiss; any failure while dismissing is logged, not thrown on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogHelper.dismissIfSafe(context, LoadingDialog.this);
                } catch (Throwable e) {
                    Log.printException(e);
                }
            }
        }, delayMillis);
    }
}
