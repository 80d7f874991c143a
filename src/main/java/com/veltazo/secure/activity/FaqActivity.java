/*
 * Lists FAQ entries built by FaqAdapter from the config's faq JSON, in a vertical RecyclerView.
 */
package com.veltazo.secure.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.FaqAdapter;
import com.veltazo.secure.app.base.BaseActivity;

/**
 * The questions and answers of the remote faq config; a tap on a question opens its answer.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setupToolbar();

        RecyclerView faqList = (RecyclerView) findViewById(R.id.faq_list);
        faqList.setLayoutManager(new LinearLayoutManager(context));
        // The JSON is read once here, so config that arrives later appears only when the activity
        // is created again; the adapter gets no other data.
        faqList.setAdapter(new FaqAdapter(context, null, AdConfigManager.getInstance().getFaqJson()));
    }
}
