/*
 * Shows the privacy policy bundled as privacy.html in the app's assets inside a WebView, with
 * JavaScript enabled for that page and the toolbar set up by BaseActivity.
 */
package com.veltazo.secure.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;

public class PrivacyActivity extends BaseActivity{
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setupToolbar();

        webView = (WebView) findViewById(R.id.privacy_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy.html");
    }
}
