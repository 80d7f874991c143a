/*
 * Network helpers that query an IP lookup service, download the server list and ping the listed
 * servers, storing the outcomes in SecureStore and reporting analytics events. fetchServers
 * returns the parsed list that testPings expects. testPings then writes measured delays back onto
 * that list's Server objects and hands the list to VpnManager when an instance exists. Each method
 * catches its own exceptions, so callers see only a null result or false.
 */
package com.veltazo.secure.helper;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.net.exception.NetException;
import com.veltazo.secure.net.api.UrlBuilder;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;

import java.util.List;

import org.json.JSONObject;

public class NetworkProbe {

    /**
     * Returns the parsed response whenever the body parses as JSON, even if its status is not
     * success; returns null when the request or the parsing fails.
     */
    public static JSONObject checkIpInfo(Context context, boolean reportAnalytics) {
        if (reportAnalytics) {
            AnalyticsEvents.sendEvent(context, "check_ip_api_start", null);
        }

        JSONObject ipInfoJson = null;
        try {
            String ipInfo = HttpClients.getInstance().get("http://ip-api.com/json", null);
            ipInfoJson = new JSONObject(ipInfo);

            // Only a success status caches the response and updates the stored country and ISP; a
            // missing status key throws inside the try and skips this block.
            if (ipInfoJson.length() > 0 &&
                    ipInfoJson.getString("status").equals("success")) {
                // The cached copy keeps every field except lat and lon, which are overwritten with
                // -1 before writing.
                ipInfoJson.put("lat", -1);
                ipInfoJson.put("lon", -1);

                String cacheFilePath = SecureHelper.getCacheFilePath(context, "isp_info");
                SignalUtil.writeFile(cacheFilePath, ipInfoJson.toString());

                String countryCode = ipInfoJson.optString("countryCode");
                String isp = ipInfoJson.optString("isp");
                SecureStore.setIpApiCountryCode(context, ipInfoJson.optString("countryCode"));
                SecureStore.appendNetInfo(context, countryCode, isp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reportAnalytics) {
            // Success is judged by a non-empty parsed object, not by the status field, so a
            // failure status still reports check_ip_api_succ.
            if (ipInfoJson != null && ipInfoJson.length() > 0) {
                AnalyticsEvents.sendEvent(context, "check_ip_api_succ", null);
            } else {
                AnalyticsEvents.sendEvent(context, "check_ip_api_fail", null);
            }
        }

        return ipInfoJson;
    }


    /**
     * 获取服务器列表
     *
     * @param context 上下文
     * @return 成功返回服务器对象，否则返回 null
     */
    public static ServiceListResponse fetchServers(Context context, boolean isManually) {
        // Without stored registration info, nothing is requested and no analytics event is sent.
        if (SecureStore.getRegisterInfo(context) == null) return null;


        AnalyticsEvents.reportServerListStart(context);

        ServiceListResponse serviceList = null;
        try {
            // The country code is appended directly to the servers endpoint URL.
            String url = UrlBuilder.getUrl(UrlBuilder.Endpoint.Servers) +
                    SecureHelper.getCountryCode(context);
            String json = HttpClients.getInstance().get(url, SecureHelper.buildRequestHeaders(
                    context));
            serviceList = GsonUtil.toModel(json, ServiceListResponse.class);

            // A body that Gson cannot map yields null; it is reported with error code -1, the same
            // code used for thrown exceptions below.
            if (serviceList == null) {
                AnalyticsEvents.reportServerListFail(context, -1, AnalyticsEvents.
                        getExceptionName(new NetException("返回错误的数据格式！")));

                if (isManually) {
                    SecureStore.saveManualRefreshResult(context, false, System.currentTimeMillis());
                }
            } else {
                // On success, the raw JSON is cached and the refresh time recorded before stored
                // net info is trimmed.
                SecureHelper.writeServerCache0(context, json);
                AnalyticsEvents.reportServerListSuccess(context);

                // 服务器更新时间戳
                SecureStore.setVpnRefreshSucceedTime(context, System.currentTimeMillis());
                SecureHelper.trimNetInfoToLast(context);

                // Manual refreshes record their outcome with a timestamp on every path: true here,
                // false for a null parse or an exception.
                if (isManually) {
                    SecureStore.saveManualRefreshResult(context, true, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            AnalyticsEvents.reportServerListFail(context, -1, AnalyticsEvents.getExceptionName(e));

            if (isManually) {
                SecureStore.saveManualRefreshResult(context, false, System.currentTimeMillis());
            }
        }

        return serviceList;
    }

    /**
     * 测试线路延迟
     *
     * @param context         上下文
     * @param serviceListResp 服务器对象
     * @return true成功，false失败或者服务器全部不可达
     */
    public static boolean testPings(Context context, ServiceListResponse serviceListResp) {
        boolean result = false;
        if (serviceListResp != null) {
            // Returns false early when there are no ports or no pings to test.
            int[] ports = ServerSelector.getPorts(serviceListResp);

            if (ports != null && ports.length > 0) {
                List<Ping> serverPings = ServerSelector.toPings(serviceListResp);
                if (serverPings != null && serverPings.size() > 0) {
                    // Delays are read back afterwards from the same Ping objects passed here.
                    SignalHelper.getInstance().testPing(serverPings, ports, 3);

                    // If no server answered, nothing is stored and the method returns false.
                    if (ServerSelector.hasReachablePing(serverPings)) {
                        SecureStore.setPingSuccessTime(context, System.currentTimeMillis());
                        SecureStore.setBanned(context, false);

                        // Copies each ping's delay onto the first server with the same IP. A ping
                        // with no matching IP is ignored, and the cost is pings times servers.
                        for (Ping ping : serverPings) {
                            for (Server server : serviceListResp.getServer()) {
                                if (TextUtils.equals(ping.ip, server.getIp())) {
                                    server.setPingDelay(ping.pingDelay);
                                    break;
                                }
                            }
                        }

                        // The list is pushed only when peekInstance returns an instance.
                        if (VpnManager.peekInstance() != null) {
                            VpnManager.peekInstance().setServiceList(serviceListResp, true);
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
