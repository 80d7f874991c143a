/*
 * Fills in the version text and opens PrivacyActivity when the privacy item is tapped; the rest of
 * the screen comes from activity_about.
 */
package com.veltazo.secure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;

/**
 * The app's name and version, and the way to the privacy policy.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar();

        TextView versionView = (TextView) findViewById(R.id.about_version);
        // getVersionName gives an empty string when the package info cannot be read, so the label
        // then shows with an empty version.
        versionView.setText(getString(R.string.label_version, AppUtil.getVersionName(context)));

        findViewById(R.id.about_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new PrivacyActivity is started on every tap, with this screen kept on the back
                // stack.
                startActivity(new Intent(context, PrivacyActivity.class));
            }
        });
    }
}
