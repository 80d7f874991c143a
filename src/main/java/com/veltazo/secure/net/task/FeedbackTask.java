/*
 * Posts a feedback JSON object to the Feedback endpoint as a BaseTask background job. When the
 * post throws or no response model comes back, the JSON is written to the thunder_fb file.
 * FeedbackResendThread later resends that file and deletes it once it succeeds.
 */
package com.veltazo.secure.net.task;

import android.content.Context;

import com.veltazo.lib.utils.net.BaseTask;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.net.api.UrlBuilder;
import com.veltazo.secure.net.response.FeedBackResponse;

import java.io.File;

import org.json.JSONObject;

public class FeedbackTask extends BaseTask {

    private Context context;
    private JSONObject feedback;

    public FeedbackTask(Context context, JSONObject json) {
        this.context = context;
        feedback = json;
    }

    @Override
    public Object doingBackground() {

        FeedBackResponse response = null;
        try {
            String result = HttpClients.getInstance().post(UrlBuilder.getUrl(UrlBuilder.Endpoint.Feedback), SecureHelper.buildRequestHeaders(context), feedback);
            response = GsonUtil.toModel(result, FeedBackResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keep the feedback on disk so it can be resent later
        try {
            // response stays null both when the post or parse throws and when GsonUtil.toModel
            // yields null, so either path saves the file. A later failure overwrites any earlier
            // saved feedback in that single file.
            if (response == null) {
                SignalUtil.writeFile(context.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb", feedback.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns true whether the feedback was sent or saved, so callers can't tell the two
        // apart.
        return true;
    }
}
