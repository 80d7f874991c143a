/*
 * Reports an invite event to the Invite endpoint on a background thread, sending the inviter id,
 * action and source. When the reply parses into an InvitResponse, it deletes the cached referrer
 * file. When the request fails, the file stays. A static running flag makes start do nothing while
 * another InviteThread is running, and run clears the flag at its end.
 */
package com.veltazo.secure.net.task;

import android.content.Context;

import com.veltazo.lib.utils.FileUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.net.api.UrlBuilder;
import com.veltazo.secure.net.response.InvitResponse;

import org.json.JSONObject;

public class InviteThread extends Thread {
    private static volatile boolean running = false;

    private Context context;
    private long inviterId;
    private String action;
    private String source;

    public InviteThread(Context context, long inviterId, String action, String source) {
        this.context = context;
        this.inviterId = inviterId;
        this.action = action;
        this.source = source;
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
            JSONObject params = new JSONObject();
            params.put("inviter", inviterId);
            params.put("action", action);
            params.put("source", source);

            String result = HttpClients.getInstance().post(UrlBuilder.getUrl(UrlBuilder.Endpoint.Invite), SecureHelper.buildRequestHeaders(context), params);

            // Any non-null parsed reply counts as success. The response's contents are not
            // checked.
            InvitResponse resp = GsonUtil.toModel(result, InvitResponse.class);
            if (resp != null) {
                String filePath = SecureHelper.getCacheFilePath(context, "referrer");
                FileUtil.deleteFile(filePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cleared after the catch, so an exception still lets later invites start.
        running = false;
    }
}
