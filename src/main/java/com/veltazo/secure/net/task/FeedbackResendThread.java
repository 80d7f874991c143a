/*
 * Retries the upload of feedback that FeedbackTask saved to the thunder_fb file in app storage.
 * run reads the file as JSON and posts it to the Feedback endpoint. It deletes the file only when
 * the reply has a feedback_id, so a failed retry leaves the file for a later attempt. A static
 * running flag makes start do nothing while another resend is in progress.
 */
package com.veltazo.secure.net.task;

import android.content.Context;

import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.net.api.UrlBuilder;

import java.io.File;

import org.json.JSONObject;

public class FeedbackResendThread extends Thread {
    private static volatile boolean running = false;

    private Context context;

    public FeedbackResendThread(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {

        try {
            // Resend feedback saved after an earlier failed upload
            String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb";
            String content = SignalUtil.readFile(filePath);
            JSONObject jsonObject = new JSONObject(content);
            String result = HttpClients.getInstance().post(UrlBuilder.getUrl(UrlBuilder.Endpoint.Feedback), SecureHelper.buildRequestHeaders(context), jsonObject);

            JSONObject resp = new JSONObject(result);
            if (resp.has("feedback_id")) {
                File fb = new File(filePath);
                fb.delete();
            }
        } catch (Exception ex) {
        }

        running = false;
    }
}
