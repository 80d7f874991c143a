/*
 * Shows or dismisses a Dialog only while its owning Activity is still usable. It does nothing for
 * null arguments, for a dialog already in the target state, or for a Context that is not an
 * Activity.
 */
package com.veltazo.secure.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.veltazo.secure.app.base.BaseActivity;

public class DialogHelper {

    /**
     * For BaseActivity contexts, isActivityDestroyed() must also be false; plain Activity contexts
     * are checked only with isFinishing().
     */
    public static void dismissIfSafe(Context context, Dialog dialog) {
        if (context == null || dialog == null || !dialog.isShowing()) return;

        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;

            if (!activity.isActivityDestroyed() && !activity.isFinishing()) {
                dialog.dismiss();
            }
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (!activity.isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Mirror of dismissIfSafe: it returns early when the dialog is already showing, so a showing
     * dialog is left alone.
     */
    public static void showIfSafe(Context context, Dialog dialog) {
        if (context == null || dialog == null || dialog.isShowing()) return;

        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;

            if (!activity.isActivityDestroyed() && !activity.isFinishing()) {
                dialog.show();
            }
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }
}
