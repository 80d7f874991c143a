package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for Facebook Audience Network's AdChoicesView (the SDK is not served here): the
 * AdChoices label.
 */
public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        // Fixed text only, with nativeAd and expandable ignored; the SDK's view is a tappable
        // AdChoices icon.
        setText("AdChoices");
    }
}
