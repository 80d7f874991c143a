/*
 * Fetches update information from the Updates endpoint on a background thread and announces it
 * with a local broadcast. run calls fetchUpdate, then broadcastResult, then clears the static
 * running flag. start checks that flag, so an instance started while another check is running is
 * never started at all. The broadcast action is this class's name, and its "updates" extra holds
 * the response string, or an empty string when the request threw or came back empty.
 */
package com.veltazo.secure.net.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.api.UrlBuilder;
import com.veltazo.secure.net.response.CheckUpdateResponse;

public class CheckUpdateThread extends Thread {
    private static final String TAG = CheckUpdateThread.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. It is volatile so that run's reset is visible to
     * later start calls on other threads.
     */
    private static volatile boolean running = false;
    private Context context;

    public CheckUpdateThread(Context context) {
        this.context = context;
    }

    // Only one check runs at a time
    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        CheckUpdateResponse response = fetchUpdate();
        broadcastResult(response);
        running = false;
    }

    private void broadcastResult(CheckUpdateResponse response) {
        String updates = "";
        // A null response covers both a thrown exception and an empty body, and both are reported
        // as a failed check.
        if (response != null) {
            updates = response.toString();
            AnalyticsEvents.reportCheckUpdate(context, true);
        } else {
            AnalyticsEvents.reportCheckUpdate(context, false);
        }

        Intent intent = new Intent(CheckUpdateThread.class.getName());
        // Without a context, no broadcast is sent and listeners never hear the result, although
        // the analytics event above has already been reported.
        if (context != null) {
            intent.putExtra("updates", updates);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private CheckUpdateResponse fetchUpdate() {
        CheckUpdateResponse response = null;

        try {
            String url = UrlBuilder.getUrl(UrlBuilder.Endpoint.Updates);
            String lang = AppUtil.getLocalLanguage();
            String country = SecureHelper.getCountryCode(context);

            url += "?os=Android&lang=" + lang + "&country=" + country;

            String result = HttpClients.getInstance().get(url, SecureHelper.buildRequestHeaders(context));

            if (!TextUtils.isEmpty(result)) {
                response = GsonUtil.toModel(result, CheckUpdateResponse.class);
            }

            // Reached only when the GET did not throw, so the day counts as checked even when the
            // body was empty.
            SecureStore.markUpdateCheckedToday(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
