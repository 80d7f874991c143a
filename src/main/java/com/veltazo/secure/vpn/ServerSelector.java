/*
 * Picks VPN servers out of a ServiceListResponse by filtering on VIP flag, country and area,
 * grouping servers by country and then area, and ranking them by ping delay. Some rankings use the
 * raw delay. Others use an adjusted delay that grows with the server's load and with the seconds
 * since the last successful VPN refresh, which is read from SecureStore when ServerPingComparator
 * or VpnServerComparator is built. selectServers and pickRandom cut a group down to a fixed count,
 * preferring running servers and choosing at random within each set. The top-per-region selection
 * feeds toPings, which turns the chosen servers into Ping targets by IP and obs key.
 */
package com.veltazo.secure.vpn;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.comparator.ServerDelayComparator;
import com.veltazo.secure.vpn.comparator.ServerPingComparator;
import com.veltazo.secure.vpn.comparator.VpnServerComparator;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ServerSelector {
    /**
     * True when any listed server has the same country string as the wrapped server, where
     * TextUtils.equals also counts two null countries as a match. False on a null server, response
     * or list, and vpnServer.server must be non-null.
     */
    public static boolean hasSameCountry(VpnServer vpnServer, ServiceListResponse response){
        boolean hasCountry = false;

        if (vpnServer != null && response != null && response.getServer() != null){

            List<Server> serverList = response.getServer();

            for (Server server : serverList) {
                if (TextUtils.equals(vpnServer.server.getCountry(), server.getCountry())) {
                    hasCountry = true;
                    break;
                }
            }
        }

        return hasCountry;
    }

    /**
     * Same scan as hasSameCountry, matching on IP instead of country; false on any null input.
     */
    public static boolean hasSameIp(VpnServer vpnServer, ServiceListResponse response){
        boolean hasSameIp = false;

        if (vpnServer != null && response != null && response.getServer() != null){
            List<Server> serverList = response.getServer();
            for (Server server : serverList) {
                if (TextUtils.equals(vpnServer.server.getIp(), server.getIp())) {
                    hasSameIp = true;
                    break;
                }
            }
        }

        return hasSameIp;
    }

    /**
     * Reads the file that SecureHelper resolves for filePath in the app cache and parses it into a
     * response with Gson; null when context is null or the file content is empty.
     */
    public static ServiceListResponse loadResponse(Context context, String filePath){
        ServiceListResponse response = null;
        if (context != null) {
            String resultContent = SignalUtil.readFile(SecureHelper.getCacheFilePath(context, filePath));
            if (!TextUtils.isEmpty(resultContent)) {
                response = GsonUtil.toModel(resultContent, ServiceListResponse.class);
            }
        }

        return response;
    }

    /**
     * Takes the head of getSortedVpnServers, so a VIP server is never returned; null when the
     * response is null or has no non-VIP server.
     */
    public static VpnServer getBestVpnServer(ServiceListResponse response) {
        List<VpnServer> vpnServers = getSortedVpnServers(response);
        VpnServer vpnServer = null;

        if (vpnServers != null && vpnServers.size() > 0) {
            vpnServer = vpnServers.get(0);
        }

        return vpnServer;
    }

    /**
     * Finds the server with the lowest adjusted delay among those sharing the given server's
     * country and VIP flag, and also its area when it has one. The given server itself can come
     * back if it is in the list. Null when nothing matches or any input is null or empty.
     */
    public static Server findBestServer(Server server, ServiceListResponse response){
        Server returnServer = null;

        if (server != null && response != null && response.getServer() != null && response.getServer().size() > 0){
            // With no area the match falls back to country only, so every area of that country
            // competes.
            boolean hasArea = !TextUtils.isEmpty(server.getArea());
            List<Server> serverList = response.getServer();
            List<Server> sameGroupServerList = new ArrayList<>();
            for (Server sameServer : serverList) {
                if (hasArea) {
                    if (TextUtils.equals(server.getCountry(), sameServer.getCountry())
                            && TextUtils.equals(server.getArea(), sameServer.getArea())
                            && (server.is_vip() == sameServer.is_vip())) {
                        sameGroupServerList.add(sameServer);
                    }
                } else {
                    if (TextUtils.equals(server.getCountry(), sameServer.getCountry())
                            && (server.is_vip() == sameServer.is_vip())) {
                        sameGroupServerList.add(sameServer);
                    }
                }
            }

            if (sameGroupServerList.size() > 0) {
                // The new comparator reads the app age once, so every comparison in this sort uses
                // the same age value.
                Collections.sort(sameGroupServerList, new ServerPingComparator());
                returnServer = sameGroupServerList.get(0);
            }
        }

        return returnServer;
    }

    /**
     * Order by ping low to high , not vip servers
     * @param response service's list response
     * @return the servers, or null if the response has none
     */
    public static List<VpnServer> getSortedVpnServers(ServiceListResponse response){
        List<VpnServer> vpnServers = null;
        if (response != null){
            // Only reached when servers exist, so a list that holds only VIP servers yields an
            // empty list rather than null.
            List<VpnServer> sortedServers = new ArrayList<>();
            List<Server> servers = response.getServer();
            if (servers != null && servers.size() > 0) {
                for (Server server : servers) {
                    if (server.is_vip())
                        continue;
                    VpnServer vpnServer = new VpnServer();
                    vpnServer.server = server;
                    sortedServers.add(vpnServer);
                }
                // Ties in adjusted delay favour country us, and negative delays go last.
                Collections.sort(sortedServers, new VpnServerComparator());
                vpnServers = sortedServers;
            }
        }

        return vpnServers;
    }

    /**
     * get the best server for each area, order by ping
     * @param response service'list response
     * @return the servers
     */
    public static List<Server> getGroupedServers(ServiceListResponse response){
        List<Server> groupServers = new ArrayList<>();
        // Precondition: response and its server list are non-null.
        List<Server> servers = response.getServer();
        List<Server> freeServers = new ArrayList<>();
        for (Server s : servers) {
            if (!s.is_vip()) {
                freeServers.add(s);
            }
        }
        // From here servers is the local free list, so the clear below empties only this copy and
        // leaves the response's list as it was.
        servers = freeServers;
        HashMap<String, HashMap<String, java.util.List<Server>>> countryList = new HashMap<>();
        for (Server s : servers) {
            String key = s.getCountry();
            HashMap<String, java.util.List<Server>> serverGroup = countryList.get(key);
            if (serverGroup == null) {
                serverGroup = new HashMap<>();
            }
            // Servers with an empty area are grouped under the country name, e.g. country jp with
            // no area goes under key jp, so each country gets one such pseudo-area.
            String areaKey = TextUtils.isEmpty(s.getArea()) ? key : s.getArea();
            List<Server> sl = serverGroup.get(areaKey);
            if (sl == null) {
                sl = new ArrayList<>();
            }
            sl.add(s);
            serverGroup.put(areaKey, sl);
            countryList.put(key, serverGroup);
        }
        servers.clear();
        Set<String> keys = countryList.keySet();
        for (String key : keys) {
            HashMap<String, java.util.List<Server>> areas = countryList.get(key);
            Set<String> areaNames = areas.keySet();
            // 取每个地区中 ping 值最低的为入选 VPN Server
            for (String areaName : areaNames) {
                List<Server> _sl = areas.get(areaName);
                // Raw delay order puts positive delays ascending and negative ones last; each area
                // list got at least one server when it was created, so get(0) always finds one.
                Collections.sort(_sl, new ServerDelayComparator());
                Server _s = _sl.get(0);
                groupServers.add(_s);
            }
        }
        // HashMap iteration order is arbitrary, so this final sort fixes the output order, and
        // ties keep that arbitrary order.
        Collections.sort(groupServers, new ServerDelayComparator());
        return groupServers;
    }

    /**
     * Merges TCP then UDP ports into one array: TCP entries are copied as they are, and UDP
     * entries only if not already present. Example: tcp [443, 80] and udp [443, 53] give [443, 80,
     * 53]. Null when config is missing or both lists are empty.
     */
    public static int[] getPorts(ServiceListResponse response){
        int []ports = null;

        List<Integer> portList = new ArrayList<>();
        if (response != null && response.getConfig() != null){
            List<Integer> tcp = response.getConfig().getTcp();
            List<Integer> udp = response.getConfig().getUdp();
            if (tcp != null){
                for (Integer p : tcp) {
                    portList.add(p);
                }
            }

            if (udp != null){
                for (Integer p : udp) {
                    if (!portList.contains(p))
                        portList.add(p);
                }
            }

            if (portList.size() > 0){
                ports = new int[portList.size()];
                for (int index = 0; index < portList.size(); index++){
                    ports[index] = portList.get(index);
                }
            }
        }

        return ports;
    }

    /**
     * 返回从 VPN 服务刷新成功的时间至现在的秒数
     * @return seconds
     */
    public static long getAppAgeSeconds(){
        AppContext context = AppContext.getInstance();
        // Used only when there is no app context, and then simply divided by 1000.
        long appAgeTime = 1512259200220L;
        if (context != null){
            appAgeTime = SecureStore.getVpnRefreshSucceedTime(context);
            Calendar currCal = Calendar.getInstance();
            currCal.setTimeInMillis(appAgeTime);
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(System.currentTimeMillis());
            // Milliseconds since the stored refresh time, turned into seconds below; negative if
            // the stored time is ahead of the clock, which getTimeFactor clamps to 0.
            long diff = nowCal.getTimeInMillis() - currCal.getTimeInMillis();
            appAgeTime = diff / 1000;
        }else{
            appAgeTime = appAgeTime / 1000;
        }

        return appAgeTime;
    }

    /**
     * Multiplies the delay by 1 + factor, and for load 0..100 the factor lies between load/100 and
     * 1, so the result is 1x to 2x the ping and keeps its sign. Example: ping 100, load 50, age
     * 900 s gives factor 0.5 + 0.5 * 0.5 = 0.75 and a result of 175.
     */
    public static float getAdjustedDelay(float pingDelay, int load, long appAge){
        float loadWeight = load * 1.0f / 100;
        float timeFactor = getTimeFactor(loadWeight, appAge);
        return pingDelay + timeFactor * pingDelay;
    }

    /**
     *
     * @param loadWeight 权重0 ~ 1
     * @param appAge 0 ~ 1800(s)
     * @return 调整后的因子
     */
    private static float getTimeFactor(float loadWeight, long appAge){
        // 半小时 30 * 60 秒
        long min30s = 1800;
        // Clamping age to 0..1800 keeps timeFactor within 0..1.
        if (appAge < 0){
            appAge = 0;
        }else if (appAge > min30s){
            appAge = min30s;
        }
        float timeFactor = appAge * 1.0f / min30s;
        float timeFactorWeight = 1 - loadWeight;
        // Rises from loadWeight at age 0 to 1 at 1800 s; load 20 gives 0.2 at age 0, 0.6 at 900 s
        // and 1.0 from 1800 s on.
        float finallyTimeFactor = loadWeight + timeFactorWeight * timeFactor;

        return finallyTimeFactor;
    }

    /**
     * Returns up to count servers, preferring running ones and choosing at random inside each set.
     * A list no longer than count comes back as the same instance; null on null or empty input.
     */
    public static List<Server> selectServers(List<Server> servers, int count){
        if (servers == null || servers.size() == 0)
            return null;

        if (servers.size() <= count)
            return servers;

        List<Server> runningServers = new ArrayList<>();
        List<Server> notRunningServers = new ArrayList<>();
        int index;
        for (index = 0; index < servers.size(); index++){
            Server ser = servers.get(index);
            if (ser.is_running()){
                runningServers.add(ser);
            } else {
                notRunningServers.add(ser);
            }
        }


        // Example: 5 servers with 1 running and count 3 give the running one plus 2 drawn at
        // random from the other 4.
        if (runningServers.size() > 0){
            int runningCount = runningServers.size();
            if (runningCount >= count){
                Server []runningServerArray = pickRandom(runningServers, count);
                if (runningServerArray == null){
                    return null;
                }else{
                    return Arrays.asList(runningServerArray);
                }
            }else{
                // 如果开启的服务的数量小于请求的数量，则用不可用的填充用户选取的数量
                int notRunningCount = count - runningCount;
                Server [] notRunningServerArray = pickRandom(notRunningServers, notRunningCount);
                if (notRunningServerArray != null){
                    // 如果有可用的填充，则合并可用与不可用的服务
                    List<Server> sers = new ArrayList<>();
                    sers.addAll(runningServers);
                    List<Server> notRunningSersList = Arrays.asList(notRunningServerArray);
                    sers.addAll(notRunningSersList);
                    return sers;
                }else{
                    // 如果没有可用的填充，则返回可用的
                    return runningServers;
                }
            }
        }else{
            if (notRunningServers.size() == 0)
                return null;

            if (notRunningServers.size() >= count){
                // 不可用的服务
                Server [] notRunningServerArray = pickRandom(notRunningServers, count);
                if (notRunningServerArray != null){
                    return Arrays.asList(notRunningServerArray);
                }else{
                    return null;
                }
            }else{
                // 不可用的服务的数量小于请求的服务数量，返回全部
                return notRunningServers;
            }
        }
    }

    /**
     * Picks size distinct servers at random without touching the input list: each drawn slot is
     * overwritten by the last live element and the live range shrinks by one. Example: with 4
     * servers and size 2, draw j in 0..3, move datas[3] into slot j, then draw from 0..2.
     */
    private static Server[] pickRandom(List<Server> servers, int size) {
        if (servers == null || servers.size() <= 0)
            return null;

        int serverSize = servers.size();

        if (size >  serverSize)
            size = serverSize;

        Server[] selected;
        Server[] datas;

        // Asking for all of them returns every server in its original order, with no shuffle.
        if (size == serverSize){
            selected = servers.toArray(new Server[serverSize]);
        }else{
            datas = new Server[serverSize];
            for (int i = 0; i < serverSize; i++) {
                datas[i] = servers.get(i);
            }

            selected = new Server[size];

            Random rand = new Random();

            int length;
            int j;
            for (int i = 0; i < selected.length; i++) {
                // The remainder's magnitude is below serverSize, so its absolute value is an index
                // into the live range 0..serverSize-1.
                j = Math.abs(rand.nextInt() % serverSize);
                selected[i] = datas[j];
                length = serverSize - 1;
                datas[j] = datas[length];
                serverSize = length;
            }
        }

        return selected;
    }

    /**
     * Builds one Ping per selected server from its IP and obs key; VIP servers are included
     * because groupByCountryArea does not filter them.
     */
    public static List<Ping> toPings(@NonNull ServiceListResponse allServers) {
        List<Server> pingServers = getTopServers(allServers);
        List<Ping> pings = new ArrayList<>();
        for (Server pingServer : pingServers) {
            pings.add(new Ping(pingServer.getIp(), pingServer.getObs_key()));
        }
        return pings;
    }

    /**
     * True if any ping has a delay above zero; false for null or empty input.
     */
    public static boolean hasReachablePing(List<Ping> pings) {
        boolean hasReachablePing = false;
        if (pings != null && pings.size() > 0) {
            for (Ping ping : pings) {
                if (ping.pingDelay > 0) {
                    hasReachablePing = true;
                    break;
                }
            }
        }
        return hasReachablePing;
    }

    private static List<Server> getTopServers(@NonNull ServiceListResponse allServers) {
        int topRequestCount = 3;
        return selectTopPerRegion(allServers, topRequestCount);
    }

    private static List<Server> selectTopPerRegion(@NonNull ServiceListResponse response, int topCount) {
        List<Server> topServers = new ArrayList<>();
        Map<String, Map<String, List<Server>>> countryList = groupByCountryArea(response);
        for (String key : countryList.keySet()) {
            Map<String, List<Server>> areas = countryList.get(key);
            for (String areaName : areas.keySet()) {
                // An area key equal to the country key marks servers with no area, or an area
                // named like the country, and these get topCount; named areas get 2.
                int topAreaCount = TextUtils.equals(key, areaName) ? topCount : 2;
                List<Server> servers = areas.get(areaName);
                // May hand back the area's own list when it is small enough, and addAll copies its
                // elements into the result.
                List<Server> areaTopServers = selectServers(servers, topAreaCount);

                if (areaTopServers != null && areaTopServers.size() > 0) {
                    topServers.addAll(areaTopServers);
                }
            }
        }

        return topServers;
    }

    /**
     * Same country-then-area grouping as getGroupedServers but without the VIP filter, with empty
     * areas keyed by the country name. After the first insert, the puts store the same map and
     * list references again.
     */
    private static Map<String, Map<String, List<Server>>> groupByCountryArea(@NonNull ServiceListResponse response) {
        List<Server> servers = response.getServer();
        Map<String, Map<String, List<Server>>> countryList = new HashMap<>();

        for (Server server : servers) {
            String key = server.getCountry();
            Map<String, List<Server>> areas = countryList.get(key);
            if (areas == null) {
                areas = new HashMap<>();
            }

            String areaKey = TextUtils.isEmpty(server.getArea()) ? key : server.getArea();
            List<Server> sl = areas.get(areaKey);
            if (sl == null) {
                sl = new ArrayList<>();
            }

            sl.add(server);
            areas.put(areaKey, sl);
            countryList.put(key, areas);
        }

        return countryList;
    }

    /**
     * curServer must be non-null, as it is read before any check; returns an empty list when
     * nothing matches.
     */
    public static List<Server> getSameRegionServers(Server curServer, ServiceListResponse response){
        List<Server> sameCountry = new ArrayList<>();

        boolean hasArea = !TextUtils.isEmpty(curServer.getArea());
        if (response != null && response.getServer() != null){
            List<Server> serverList = response.getServer();
            for (Server sc : serverList) {
                if (hasArea) {
                    if (TextUtils.equals(curServer.getCountry(), sc.getCountry())
                            && TextUtils.equals(curServer.getArea(), sc.getArea())
                            && (sc.is_vip() == curServer.is_vip())) {
                        sameCountry.add(sc);
                    }
                }else{
                    if (TextUtils.equals(curServer.getCountry(), sc.getCountry())
                            && (sc.is_vip() == curServer.is_vip())) {
                        sameCountry.add(sc);
                    }
                }
            }
        }

        if (sameCountry.size() > 0){
            int count = 3;
            // Trims the group to at most 3, preferring running servers, so a larger group gives a
            // random subset on each call.
            sameCountry = selectServers(sameCountry, count);
        }

        return sameCountry;
    }
}
