/*
 * Wraps an AlertDialog that offers an app update: the constructor inflates dialog_updates and sets
 * cancel and update buttons on a builder, showUpdateDesc writes release notes into that same
 * inflated view, and show builds the dialog once, only for a live BaseActivity. The update button
 * reports an analytics event and opens this app's store page, and the checkbox writes its checked
 * state to SecureStore.
 */
package com.veltazo.secure.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.response.CheckUpdateResponse;

/**
 * Purpose: 需要更新时展示的Dialog
 */

public class UpdateDialog {

    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private Context context;
    /**
     * Display mode; 2 hides the checkbox row, any other value shows it.
     */
    private int mode = 1;
    private View contentView;

    public UpdateDialog(@NonNull Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // Inflated once with no parent; the builder reuses this view, so content written by
        // showUpdateDesc appears whether it runs before or after the dialog is created.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_updates, null);
        builder = new AlertDialog.Builder(this.context);
        builder.setView(contentView);
        builder.setNegativeButton(R.string.label_cancel_lower, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.op_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AnalyticsEvents.reportUpdateClick(UpdateDialog.this.context);
                AppUtil.openSignalPlaystore(UpdateDialog.this.context, "https://play.google.com/store/apps/details" +
                        "?id=" + UpdateDialog.this.context.getPackageName());
            }
        });
        CheckBox updateSwitch = (CheckBox) contentView.findViewById(R.id.update_switch);
        updateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the state on every toggle, not only when a button is pressed.
                SecureStore.setUpdateSwitchShown(UpdateDialog.this.context, isChecked);
            }
        });
        if (this.mode == 2) {
            ViewUtil.hideView(contentView.findViewById(R.id.update_switch_layout));
        } else {
            ViewUtil.showView(contentView.findViewById(R.id.update_switch_layout));
        }
        builder.setTitle(R.string.tip_tips);
    }

    public void showUpdateDesc(CheckUpdateResponse response) {
        WebView webView = (WebView) contentView.findViewById(R.id.update_desc);
        if (response != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            try {
                // Prepends a head with 16 px left and right padding to the description; the string
                // adds no body or closing tags itself. On an exception the raw description is
                // loaded instead, and a null response leaves the view untouched.
                String data = "<html><head><style type=\"text/css\">body{padding-left: 16px;padding-right: 16px;}</style></head>" + response.getDesc();
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            } catch (Exception ex) {
                webView.loadDataWithBaseURL(null, response.getDesc(), "text/html", "UTF-8", null);
            }

        }
    }

    public void show() {
        if (dialog == null) {
            // Created once and reused by later show and dismiss calls.
            dialog = builder.create();
        }
        // Shown only for a BaseActivity that is neither destroyed nor finishing, and never while
        // already showing; for any other context the call does nothing.
        if (context != null && dialog != null && !dialog.isShowing()
                && (context instanceof BaseActivity)) {
            BaseActivity activity = (BaseActivity) context;
            if (!activity.isActivityDestroyed() && !activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    public void dismiss() {
        // Does nothing before the first show or when the dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
