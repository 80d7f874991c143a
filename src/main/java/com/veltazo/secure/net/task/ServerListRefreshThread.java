/*
 * Refreshes the VPN server list on a background thread. It may look up IP info, registers the
 * device when no registration is stored, and fetches the server list, falling back to cached or
 * bundled lists. It then ping-tests the servers and hands the list to VpnManager. Three static
 * flags are shared by every instance. running blocks a second start until run ends. refreshing is
 * true while fetching. pending, set by requestRefreshLater, asks for a broadcast when the current
 * run ends. Forced and pending runs end with a broadcast named after this class.
 */
package com.veltazo.secure.net.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.helper.NetworkProbe;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.api.UrlBuilder;
import com.veltazo.secure.net.exception.NetException;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServerListRefreshThread extends Thread {

    private static volatile boolean running = false;
    private static volatile boolean refreshing = false;
    /**
     * Can be set by requestRefreshLater at any time, and is read and reset only at the end of run.
     */
    private static volatile boolean pending = false;

    private Context context;
    /**
     * forceRefresh and background both make run look up IP info and fetch servers no matter
     * whether needsRefresh says the list is stale. Only forceRefresh is passed to fetchServers and
     * forces the closing broadcast.
     */
    private boolean forceRefresh = false;
    private boolean background = false;

    public ServerListRefreshThread(Context context, boolean force) {
        this(context, force, false);
    }

    public ServerListRefreshThread(Context context, boolean force, boolean background) {
        this.context = context;
        this.forceRefresh = force;
        this.background = background;
    }

    @Override
    public void start() {
        // Locks on the class rather than the instance, because running is static and two different
        // instances must not both see it false and start.
        synchronized (ServerListRefreshThread.class) {
            if (!running) {
                running = true;
                super.start();
            }
        }
    }

    @Override
    public void run() {
        refreshing = true;

        RegisterDeviceResponse registerInfo = SecureStore.getRegisterInfo(context);
        boolean hasVpnConnected = SignalUtil.hasVpnConnected();
        boolean needRefresh = needsRefresh();

        // With no VPN connected, background or forced runs always check IP info. Otherwise, an
        // unregistered device checks only when no isp_info cache file exists, and a registered
        // device checks only when needsRefresh is true.
        if (!hasVpnConnected) {
            if (background || forceRefresh) {
                NetworkProbe.checkIpInfo(context, true);
            } else {
                if (registerInfo == null) {
                    if (!hasIspInfo()) {
                        NetworkProbe.checkIpInfo(context, true);
                    }
                } else {
                    if (needRefresh) {
                        NetworkProbe.checkIpInfo(context, true);
                    }
                }
            }
        }

        // The return value is ignored: registerDevice stores a successful registration itself.
        // After a failure, registerInfo stays null in storage, so the next run tries again.
        if (registerInfo == null) {
            registerDevice();
        }

        ServiceListResponse serviceList = null;
        // Ordinary runs fetch only when needsRefresh is true, while background or forced runs
        // always fetch. A null serviceList makes applyServerList fall back to the caches.
        if (!background && !forceRefresh) {
            if (needRefresh) {
                serviceList = NetworkProbe.fetchServers(context, forceRefresh);
            }
        } else {
            serviceList = NetworkProbe.fetchServers(context, forceRefresh);
        }

        // Cleared before applyServerList, so isRefreshing already returns false while the servers
        // are being pinged.
        refreshing = false;
        applyServerList(serviceList);

        // Cleared before the broadcast, so a new refresh thread can start while this one is still
        // finishing.
        running = false;

        if (forceRefresh || pending) {
            sendRefreshBroadcast();
        }

        // Reset after use, so a later run broadcasts only if it is forced or requestRefreshLater
        // is called again.
        pending = false;
    }

    /**
     * Posts device and app details to the Activited endpoint. On a parsed reply, it stores the
     * registration and reports success. On an unparsable reply, it reports failure along with the
     * raw body, or "return null" when the body was empty.
     */
    private RegisterDeviceResponse registerDevice() {
        AnalyticsEvents.reportActiveStart(context);
        RegisterDeviceResponse response = null;
        try {
            JSONObject params = new JSONObject();
            params.put("dev_id", SecureHelper.getOrCreateUuid(context));
            params.put("dev_model", AppUtil.getPhoneModel());
            params.put("dev_manufacturer", AppUtil.getManufacturer());
            params.put("dev_lang", AppUtil.getLocalLanguage());
            params.put("dev_os", AppUtil.getSdkVersionName());
            params.put("dev_country", SecureHelper.getCountryCode(context));

            params.put("app_package", context.getPackageName());
            params.put("app_ver_name", AppUtil.getVersionName(context));
            params.put("app_ver_code", AppUtil.getIntVersionCode(context));

            String result = HttpClients.getInstance().post(UrlBuilder.getUrl(UrlBuilder.Endpoint.Activited), SecureHelper.buildRequestHeaders(context), params);
            response = SecureHelper.parseRegisterResponse(result);

            if (response == null) {
                // The NetException is created only to give its class name to the failure report.
                // It is never thrown.
                AnalyticsEvents.reportActiveFail(context, -1, AnalyticsEvents.getExceptionName(new NetException("返回错误的数据格式！")));

                Map<String, String> params1 = new HashMap<>();
                params1.put("reason", TextUtils.isEmpty(result) ? "return null" : result);
                AnalyticsEvents.sendEvent(context, "app_1_activie_fail_reason", params1);
            } else {
                AnalyticsEvents.reportActiveSuccess(context);
                SecureStore.setRegisterInfo(context, response.toString());
            }
            // Any request that completes sets the code to 200, even when the reply did not parse.
            // Only a thrown "400" message leads to 400 below.
            SecureStore.setIllegalCode(context, 200);
        } catch (Exception e) {
            // The HTTP client reports a rejected request through the exception message
            if (TextUtils.equals(e.getMessage(), "400")) {
                SecureStore.setIllegalCode(context, 400);
            } else {
                SecureStore.setIllegalCode(context, 200);
            }

            AnalyticsEvents.reportActiveFail(context, -1, AnalyticsEvents.getExceptionName(e));
        }

        return response;
    }

    /**
     * Returns true only when a list with config, servers and at least one port was ping-tested
     * without an exception. run ignores this result.
     */
    private boolean applyServerList(ServiceListResponse responseNetwork) {
        boolean succ = false;

        ServiceListResponse response = responseNetwork;
        boolean fromCache = false;
        // Fallback order: the network reply, then cache_server_0, then the bundled default list.
        // The default list is also written to cache_server_0, so later runs find it there.
        if (responseNetwork == null) {
            ServiceListResponse cache0 = ServerSelector.loadResponse(context, "cache_server_0");
            if (cache0 == null) {
                String cacheAssets = SecureHelper.loadDefaultServerUrl(context);
                if (!TextUtils.isEmpty(cacheAssets)) {
                    cache0 = GsonUtil.toModel(cacheAssets, ServiceListResponse.class);
                    if (cache0 != null) {
                        SecureHelper.writeServerCache0(context, cacheAssets);
                    }
                }
            }

            // fromCache is set even when both fallbacks are empty. In that case response is null
            // and nothing below runs.
            fromCache = true;
            response = cache0;
        }

        if (response != null && response.getConfig() != null && response.getServer() != null) {
            try {
                final int[] ports = ServerSelector.getPorts(response);
                if (ports != null && ports.length != 0) {
                    //Start Test
                    AnalyticsEvents.reportPingListStart(context);

                    List<Server> serverList = response.getServer();
                    List<Ping> pingList = ServerSelector.toPings(response);
                    // The loop below reads pingDelay from these same Ping objects after testPing
                    // returns.
                    SignalHelper.getInstance().testPing(pingList, ports, 3);

                    // Each ping is matched to the first server with the same IP. A negative delay
                    // is copied unchanged. Any other delay has a random 0 to 19 subtracted, and
                    // abs keeps the result non-negative: for example, 10 minus 15 gives 5.
                    for (Ping ping : pingList) {
                        for (Server server : serverList) {
                            if (TextUtils.equals(ping.ip, server.getIp())) {
                                if (ping.pingDelay < 0) {
                                    server.setPingDelay(ping.pingDelay);
                                } else {
                                    server.setPingDelay(Math.abs(ping.pingDelay - (int) (Math.random() * 20)));
                                }
                                break;
                            }
                        }
                    }

                    // The list goes to VpnManager whether or not any server answered.
                    VpnManager.peekInstance().setServiceList(response, true);

                    if (ServerSelector.hasReachablePing(pingList)) {
                        AnalyticsEvents.reportPingListSuccess(context);
                        SecureStore.setPingSuccessTime(context, System.currentTimeMillis());
                        SecureStore.setBanned(context, false);

                        // Net info is trimmed only after pinging a freshly fetched list, not a
                        // cached one.
                        if (!fromCache) {
                            SecureStore.trimNetInfoToLast(context);
                        }
                    } else {
                        AnalyticsEvents.reportPingListFail(context);

                        // Only a failed ping round on a cached list is also reported as an API
                        // ping failure.
                        if (fromCache) {
                            AnalyticsEvents.reportPingApiFailed(context);
                        }
                    }

                    reportPingProgress(pingList);
                    succ = true;
                }
            } catch (Exception e) {
                AnalyticsEvents.reportPingListFail(context);
                succ = false;
            }
        }

        return succ;
    }

    /**
     * Reports the reachable share as a whole percent, truncated: 7 reachable out of 9 gives 77.7,
     * which is sent as 77. A null or empty list reports nothing, which also avoids dividing by
     * zero.
     */
    private void reportPingProgress(List<Ping> pings) {
        if (pings == null || pings.size() <= 0) {
            return;
        }

        int total = pings.size();
        int reachable = 0;
        for (Ping ping : pings) {
            if (isReachable(ping)) {
                reachable++;
            }
        }

        float percentageFloat = (reachable * 1f / (total * 1f)) * 100;
        AnalyticsEvents.reportPingServicesPercentage(context, (int) percentageFloat);
    }

    /**
     * A delay of exactly 0 does not count as reachable.
     */
    private boolean isReachable(Ping server) {
        return server.pingDelay > 0;
    }

    private boolean hasIspInfo() {
        String filePath = SecureHelper.getCacheFilePath(context, "isp_info");
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * A stored time of 0, meaning no refresh has succeeded yet, always counts as stale. Otherwise
     * DateUtil.lastTimeIsBeforeNow decides, using the arguments 12 and 30.
     */
    private boolean needsRefresh() {
        long refreshTime = SecureStore.getVpnRefreshSucceedTime(context);
        if (refreshTime == 0) {
            return true;
        } else {
            return DateUtil.lastTimeIsBeforeNow(refreshTime, 12, 30);
        }
    }

    /**
     * Sent as a global broadcast, unlike CheckUpdateThread's local one. Failures are only logged.
     */
    private void sendRefreshBroadcast() {
        try {
            Intent intent = new Intent(ServerListRefreshThread.class.getName());
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only sets the flag. The broadcast is sent at the end of the current run, or of the next run
     * if none is in progress.
     */
    public static void requestRefreshLater() {
        pending = true;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * True from the start of run until the server fetch finishes, before any ping testing.
     */
    public static boolean isRefreshing() {
        return refreshing;
    }
}
