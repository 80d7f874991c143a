/*
 * Builds a dialog's content during construction. Both constructors end in the two-argument one,
 * which stores the context, calls the subclass's initViews and then applies its touch-outside
 * choice.
 */
package com.veltazo.secure.app.base;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

/**
 * Dialog whose views are built by initViews() inside the constructor, so callers can fill them
 * right after new. Subclass fields that initViews assigns must have no initializer.
 */
public abstract class BaseDialog extends Dialog {

    protected Context context;

    public BaseDialog(@NonNull Context context) {
        // A theme id of 0 lets Dialog use the default dialog theme of the context.
        this(context, 0);
    }

    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
        initViews();
        setCanceledOnTouchOutside(shouldCancelOnTouchOutside());
    }

    public abstract boolean shouldCancelOnTouchOutside();

    public abstract void initViews();
}
