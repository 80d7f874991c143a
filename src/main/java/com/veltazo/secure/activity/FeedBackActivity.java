/*
 * Collects user feedback and sends it as one JSON object through FeedbackTask, together with
 * device and app details. The feedback is made of checked issue rows, a free-text comment and an
 * optional email. The issues map is keyed by list position and shared with IssueCheckedListener,
 * which fills it as rows are checked. Both that listener and the comment watcher call
 * updateSubmitState, so the submit button is enabled exactly while at least one issue is checked
 * or the comment is non-empty. onCreate must create the map before the first updateSubmitState
 * call, because that method reads its size.
 */
package com.veltazo.secure.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.FeedBackAdapter;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.net.task.FeedbackTask;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
    private RecyclerView issueList;
    private FeedBackAdapter feedBackAdapter;
    EditText commentInput;
    private EditText emailInput;

    private TextView submitButton;

    HashMap<Integer, String> issues;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        setupToolbar();

        issues = new HashMap<>();
        issueList = (RecyclerView) findViewById(R.id.fb_list);
        commentInput = (EditText) findViewById(R.id.fb_content);
        emailInput = (EditText) findViewById(R.id.fb_email);
        submitButton = (TextView) findViewById(R.id.fb_submit);

        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);
        issueList.setLayoutManager(manager);
        // Rows come from the feedback JSON held by AdConfigManager, and the second constructor
        // argument is passed as null.
        feedBackAdapter = new FeedBackAdapter(context,null, AdConfigManager.getInstance().getFeedbackJson());
        issueList.setAdapter(feedBackAdapter);
        feedBackAdapter.setOnCheckedChangeListener(new IssueCheckedListener(this));

        setClickListeners(this, submitButton);

        // With no issues and a null comment this evaluates to disabled, so the button starts faded
        // unless it is already disabled.
        updateSubmitState(null);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        // The watcher is attached here, after onCreate has built the views and the issues map that
        // updateSubmitState reads.
        commentInput.addTextChangedListener(textWatcher);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if(submitButton == view){
            submitFeedBack();
        }
    }

    @Override
    protected void onDestroy() {
        if(issues != null)
            issues.clear();
        issues = null;
        super.onDestroy();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            updateSubmitState(content);
        }
    };

    final void updateSubmitState(String content){
        // For example, no issue checked with comment "" gives false, while one checked issue with
        // an empty comment gives true.
        boolean enable = issues.size() > 0 || !TextUtils.isEmpty(content);
        // The fade runs only on an actual change of state. The isEnabled checks stop repeated
        // calls with the same outcome from replaying it. Enabling goes from alpha 0.4 to 1.0 and
        // disabling goes back, with 400 passed as the duration.
        if(enable){
            if(!submitButton.isEnabled()){
                ViewUtil.enableView(submitButton);
                SignalAnimUtil.obtainAlphaAnimator(submitButton, 400, 0.4f, 1.0f).start();
            }
        }else{
            if(submitButton.isEnabled()){
                ViewUtil.disableView(submitButton);
                SignalAnimUtil.obtainAlphaAnimator(submitButton, 400, 1.0f, 0.4f).start();
            }
        }
    }

    private void submitFeedBack() {

        // Connectivity is checked first, so an offline tap shows a toast and keeps the screen open
        // with its input intact.
        if (!NetUtil.isNetConnected(context)) {
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dev_id", SecureHelper.getOrCreateUuid(context));
            jsonObject.put("dev_model", AppUtil.getPhoneModel());
            jsonObject.put("dev_manufacturer", AppUtil.getManufacturer());
            jsonObject.put("dev_lang", AppUtil.getLocalLanguage());
            jsonObject.put("dev_os", AppUtil.getSdkVersionName());
            jsonObject.put("dev_country", SecureHelper.getCountryCode(getApplicationContext()));

            jsonObject.put("app_package", getPackageName());
            jsonObject.put("app_ver_name", AppUtil.getVersionName(context));
            jsonObject.put("app_ver_code", AppUtil.getIntVersionCode(context));

            jsonObject.put("user_network", NetUtil.getNetType(context));

            String email = emailInput.getText().toString();
            // Email is optional, but a non-empty value that fails SecureHelper.isValidEmail aborts
            // the whole submission with a toast.
            if (!TextUtils.isEmpty(email)) {
                if (!SecureHelper.isValidEmail(email)) {
                    Toast.makeText(context, R.string.tip_valid_email, Toast.LENGTH_SHORT).show();
                    return;
                }
                jsonObject.put("user_email", email);
            }

            String comment = commentInput.getText().toString();
            // With neither a comment nor a checked issue, nothing is sent and no message is shown.
            if (TextUtils.isEmpty(comment) && issues.size() <= 0) {
                return;
            }
            if (!TextUtils.isEmpty(comment))
                jsonObject.put("comment", comment);
            if (issues != null && issues.size() > 0) {
                // Only the issue texts are sent. The position keys are dropped, and HashMap
                // iteration does not keep list order.
                Collection<String> values = issues.values();
                JSONArray jsonArray = new JSONArray();
                for (String temp : values) {
                    jsonArray.put(temp);
                }
                jsonObject.put("issues", jsonArray);
            }
            new FeedbackTask(getApplicationContext(), jsonObject).execute();
            // The success toast and finish are posted 200 after the task starts, without waiting
            // for the task's result.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.tip_fb_succ,Toast.LENGTH_LONG).show();
                    finish();
                }
            },200);
        } catch (Exception e) {
            // Any failure while building the payload, such as a JSONException, is only printed,
            // and the screen stays open with no message.
            e.printStackTrace();
        }
    }
}
