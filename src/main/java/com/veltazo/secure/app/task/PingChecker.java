/*
 * Each startChecks copies the URL list, raises a generation counter and runs check on a new
 * thread. Results are posted to the main thread and dropped unless their generation is still the
 * newest, so an older check stays silent. loadPingUrls must run first, or the copy is empty and
 * the check reports "no ping url". Nothing in the class resets the cancelled flag, so callers must
 * clear it before a new check.
 */
package com.veltazo.secure.app.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.secure.vpn.VpnManager;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Confirms a new tunnel: when the VPN service is up and the engine has its socket (waiting up to
 * ten seconds for it), the URLs of the remote ping_url config ({"ping_url":["url",...]}) are
 * requested in turn through it. The first 2xx answer reports
 * onNetworkConnected; a service that is down or URLs that all fail report onNetworkError, and a
 * cancelled check reports the url "conn_cancel". Results reach the listener on the main thread.
 */
public class PingChecker {

    /**
     * Used for both the connect and the read timeout, so one URL can take up to about ten seconds
     * before the next is tried.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * In check, 100 waits of 100 ms give the ten-second wait for the engine's socket.
     */
    private static final int CONNECT_WAIT_STEPS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> urls = new ArrayList<>();
    private volatile boolean cancelled = false;
    private volatile int generation = 0;
    private VpnManager.ConnectCallback listener;

    public PingChecker(Context context) {
    }

    public void loadPingUrls() {
        urls.clear();
        // optJSONArray gives null when the key is missing or is not an array, and then no URL is
        // added. Empty strings are skipped.
        JSONArray array = AdConfigManager.getInstance().getPingUrlJson().optJSONArray("ping_url");
        for (int i = 0; array != null && i < array.length(); i++) {
            String url = array.optString(i);
            if (url.length() > 0) {
                urls.add(url);
            }
        }
    }

    public void setNetWorkStatusListener(VpnManager.ConnectCallback listener) {
        this.listener = listener;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Starts a check; a check still running from before no longer reports.
     */
    public void startChecks() {
        final int current = ++generation;
        // The copy lets loadPingUrls clear and refill urls while this check reads its own list.
        final List<String> checkUrls = new ArrayList<>(urls);
        new Thread(new Runnable() {
            @Override
            public void run() {
                check(current, checkUrls);
            }
        }).start();
    }

    private void check(int current, List<String> checkUrls) {
        // The engine may still be opening its socket; the service itself is up by now.
        for (int i = 0; i < CONNECT_WAIT_STEPS && !cancelled && SignalHelper.getInstance().isConnecting(); i++) {
            sleep();
        }
        // Checked after the wait, so a cancel during the wait reports conn_cancel and not a tunnel
        // error.
        if (cancelled) {
            reportError(current, "conn_cancel", 0, "cancelled");
            return;
        }
        // Still connecting at this point means the ten seconds ran out. Both cases report the url
        // vpn_service with code 0.
        if (!SignalService.isConnected() || SignalHelper.getInstance().isConnecting()) {
            reportError(current, "vpn_service", 0, "the tunnel is not up");
            return;
        }
        // With an empty list the loop never runs, and these values reach reportError unchanged.
        String url = "";
        int code = 0;
        String error = "no ping url";
        for (String pingUrl : checkUrls) {
            url = pingUrl;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(pingUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                code = connection.getResponseCode();
                // The code is read before the disconnect, so the connection is closed for 2xx and
                // other answers alike.
                connection.disconnect();
                if (code >= 200 && code < 300) {
                    reportConnected(current);
                    return;
                }
                // Only the last URL's failure is reported. For example, a 503 followed by a
                // timeout reports the second URL with code still 503 and the timeout's message.
                error = "response code " + code;
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null".
                error = String.valueOf(e.getMessage());
            }
            // Cancel is checked only between URLs, so it takes effect once the current request
            // ends.
            if (cancelled) {
                reportError(current, "conn_cancel", 0, "cancelled");
                return;
            }
        }
        reportError(current, url, code, error);
    }

    private void reportConnected(final int current) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The generation is compared when the post runs on the main thread. A check
                // started after this one was queued still silences it.
                if (current == generation && listener != null) {
                    listener.onNetworkConnected();
                }
            }
        });
    }

    private void reportError(final int current, final String url, final int code, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (current == generation && listener != null) {
                    listener.onNetworkError(url, code, error);
                }
            }
        });
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again. The wait loop goes on, and each later sleep throws at
            // once while the flag stays set.
            Thread.currentThread().interrupt();
        }
    }
}
