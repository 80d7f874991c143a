/*
 * Wraps one HTTP call as a BaseTask. doingBackground runs on the worker thread and returns the
 * response string, which BaseTask hands to onSuccess; any failure there becomes onError. Call
 * setDoGet before execute to choose GET; otherwise the JSON request is posted.
 */
package com.veltazo.lib.utils.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class HttpTask extends BaseTask {

    private Context context;
    private String url;
    private Map<String, String> headers;
    private JSONObject request;
    private boolean doGet = false;

    public HttpTask(@Nullable Context context, @NonNull String url, @Nullable Map<String, String> headers, @Nullable JSONObject request) {
        this.context = context;
        this.url = url;
        this.headers = headers;
        this.request = request;
    }

    public void setDoGet(boolean doGet) {
        this.doGet = doGet;
    }

    @Override
    public Object doingBackground() throws UnsupportedEncodingException {
        return doGet ? HttpClients.getInstance().get(url, headers) : HttpClients.getInstance().post(url, headers, request);
    }

}
