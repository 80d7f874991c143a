/*
 * Drives the VPN connect and disconnect flow as a lazily created singleton. connect() runs a chain
 * of guards, picks a server from the cached service list, builds a VpnConfig and starts
 * SecureService through SignalHelper. Unless the attempt qualifies for quick connect,
 * ConnectCallback then runs PingChecker. On a failure it moves to an untried backup server, using
 * failedServers to avoid repeats until none remain. Status lives in a static field, and each
 * change, like the other events, is posted through a Handler to the registered VpnListeners.
 */
package com.veltazo.secure.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.model.VpnConfig;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.net.BaseTask;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.app.AppManager;
import com.veltazo.secure.app.task.CacheLoadThread;
import com.veltazo.secure.app.task.DisconnectTask;
import com.veltazo.secure.app.task.KillBackgroundThread;
import com.veltazo.secure.app.task.PingChecker;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.service.SecureService;
import com.veltazo.secure.vpn.listener.VpnListener;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class VpnManager {

    private static final String TAG = VpnManager.class.getSimpleName();
    /**
     * Set once by getInstance. peekInstance returns it without creating one, so it may be null
     * before the first getInstance call.
     */
    private static VpnManager instance = null;

    Context context;

    /**
     * MODE_AUTO lets prepareConfig and findBackupServer choose from the whole list. MODE_MANUAL
     * keeps them to the current server's IP, country or area.
     */
    private int connectMode = MODE_AUTO;
    /**
     * Static, so it is shared by every VpnManager. The constructor resets it to IDLE, which also
     * changes what an instance created earlier reports.
     */
    private static VpnStatus status = VpnStatus.IDLE;
    /**
     * Decided in connect() by isQuickConnectEligible. When true, startVpnService skips the ping
     * check and reports connected after a short delay.
     */
    private boolean quickConnect = false;

    private ServiceListResponse serviceList;   // 原始列表
    private List<VpnServer> serverList;         // Vpn 服务列表
    private VpnServer currentServer;            // 当前选中
    private PingChecker pingChecker;               // 断网检测
    private List<VpnListener> listeners;
    /**
     * Filled lazily by createVpnConfig and recomputed whenever the service list is set. It is
     * handed as is into each VpnConfig.
     */
    private int[] ports;                  // 配置端口号信息
    /**
     * IPs made current during this connect attempt, keyed by getServerKey. The map is cleared at
     * the start of connect() and filled by setCurrentServer, so findBackupServer never returns a
     * server whose IP was made current since the clear.
     */
    private HashMap<String, VpnServer> failedServers;

    private boolean retryEnabled = false;      // 是否已激活
    /**
     * Counts only while retryEnabled is true; disabling retries resets it to 0.
     */
    private int retryCount = 0;

    /**
     * Reset at each connect() that passes its guards and incremented once per ping failure in
     * ConnectCallback.onNetworkError.
     */
    private int attemptCount = 0;

    private long connectStartTime = 0L;        // 开始连接时间
    /**
     * Integer.MAX_VALUE until a connect succeeds, then milliseconds from connectStartTime to the
     * success. For example, a start at 10000 and success at 12500 gives 2500.
     */
    private long connectDuration = Integer.MAX_VALUE;

    /**
     * TrafficStats totals captured when ConnectedNotifier runs, and getTrafficBytes subtracts
     * them. Before the first connection they are 0, so totals since boot are reported.
     */
    private long startRxBytes = 0L;
    private long startTxBytes = 0L;

    /**
     * Created in the constructor with no looper argument, so it is bound to the constructing
     * thread's looper and every Notify runnable runs on that thread.
     */
    Handler handler;

    public static int MODE_AUTO = 0;
    public static int MODE_MANUAL = 1;

    /**
     * Double-checked creation under the class lock. The context passed on later calls is ignored
     * once the instance exists.
     */
    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null)
                    instance = new VpnManager(context);
            }
        }
        return instance;
    }

    public static VpnManager peekInstance() {
        return instance;
    }

    /**
     * Public, so callers can create instances outside the singleton. Each new instance resets the
     * static status to IDLE and starts with empty lists and no server.
     */
    public VpnManager(Context context) {
        this.context = context;
        handler = new Handler();
        connectMode = MODE_AUTO;
        currentServer = null;
        status = VpnStatus.IDLE;

        serverList = new ArrayList<>();
        listeners = new ArrayList<>();
        failedServers = new HashMap<>();
    }

    /**
     * Starts a new CacheLoadThread on each call. In this class, serverList changes only through
     * setServiceList.
     */
    public void fetchServiceList() {
        CacheLoadThread loadTask = new CacheLoadThread(context);
        loadTask.start();
    }

    public boolean hasServers() {
        return serverList != null && serverList.size() > 0;
    }

    // 连接ACTION处理
    public void connect() {
        // A non-null prepare intent means VPN permission has not been granted yet, so listeners
        // are asked to handle it and no connect happens. A NullPointerException from the check is
        // reported as an error.
        try {
            Intent intent = getPrepareIntent();
            if (intent != null) {
                handler.post(new NotifyConnectPrepare());
                return;
            }
        } catch (NullPointerException e) {
            handler.post(new NotifyConnectError());
            setStatus(VpnStatus.ERROR);
            return;
        }

        // Guards run in order: already connecting, already connected, no network, then a flagged
        // unregistered device. Each guard ends the call without changing status.
        if (isConnecting()) {
            handler.post(new NotifyConnecting());
            return;
        }

        if (isConnected()) {
            handler.post(new NotifyReconnecting());
            return;
        }

        if (!NetUtil.isNetConnected(context)) {
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
            return;
        }

        if (needsDeviceRegistration()) {
            handler.post(new NotifyIllegalDevice());
            return;
        }

        // Runs before the server check, so it happens even when the connect then fails for lack of
        // servers.
        startAdTask();

        if (!hasServers()) {
            handler.post(new NotifyConnectError());
            setStatus(VpnStatus.ERROR);
            return;
        }

        // Timing, the stored connect time and the per-attempt failure state are reset only after
        // all guards pass, so a rejected click leaves the last session's values.
        connectStartTime = System.currentTimeMillis();
        connectDuration = Integer.MAX_VALUE;

        saveConnectTime(0);
        // Cleared before prepareConfig, because setCurrentServer there marks the chosen server.
        // Leftover entries from an earlier attempt would otherwise exclude servers from backup
        // selection.
        if (failedServers != null) failedServers.clear();
        resetAttemptCount();

        VpnConfig vpnConfig = prepareConfig(getDeviceResponse());
        if (vpnConfig == null) {
            handler.post(new NotifyConnectError());
            setStatus(VpnStatus.ERROR);
            return;
        }

        // prepareConfig succeeded, so a current server is set. Below Lollipop, a non-BT server
        // with a torrent app running gives a P2P warning and leaves status IDLE.
        if (AppUtil.getSdkInt() < Build.VERSION_CODES.LOLLIPOP
                && !getCurrentServer().server.is_bt()
                && SecureHelper.isTorrentAppRunning(context)) {
            handler.post(new NotifyServiceError());
            setStatus(VpnStatus.IDLE);
            return;
        }

        // Evaluated after prepareConfig, so it judges the server just chosen.
        quickConnect = isQuickConnectEligible();

        // Status becomes CONNECTING before the service starts, and startVpnService may then
        // overwrite it with ERROR.
        handler.post(new NotifyConnectProgress());
        setStatus(VpnStatus.CONNECTING);
        startVpnService(vpnConfig);
    }

    /**
     * Assigns the field directly, so the server is not added to failedServers and listeners get no
     * server-updated event. The new tunnel starts only on DisconnectTask success; status is not
     * set to CONNECTING and no ping check is started.
     */
    public void connectServer(VpnServer server, final BaseTask.OnTaskListener listener) {
        currentServer = server;
        syncDisconnVpn(new BaseTask.OnTaskListener() {
            @Override
            public void onPrepare() {
                if (listener != null) {
                    listener.onPrepare();
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }

                // Any throw while building the config or starting the service ends in ERROR
                // status, after the caller's onSuccess has already run.
                try {
                    VpnConfig config = createVpnConfig(getDeviceResponse());
                    SignalHelper.getInstance().startVpn(context, config, SecureService.class);
                } catch (Throwable e) {
                    setStatus(VpnStatus.ERROR);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Cancels the ping check, stops a running tunnel before setting FAIL, and posts the fail event
     * to listeners.
     */
    public void onConnectFailed() {
        setStatusAfterStop(VpnStatus.FAIL);
        handler.post(new NotifyConnectFail());
    }

    /**
     * When the service is still up, the new status is set only after DisconnectTask succeeds, and
     * on its error the status is left unchanged. Otherwise the status is set at once.
     */
    public void setStatusAfterStop(final VpnStatus status) {
        setNetworkListening(true);

        if (isServiceConnected()) {
            syncDisconnVpn(new EmptyTaskListener() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    setStatus(status);
                }
            });
        } else {
            setStatus(status);
        }
    }

    /**
     * Status is DISCONNECT before the stop starts. Listeners get onReady only if DisconnectTask
     * reports success.
     */
    public void disconnect() {
        setStatus(VpnStatus.DISCONNECT);
        // A ping check still running must not pick a backup server and restart the tunnel.
        setNetworkListening(true);

        syncDisconnVpn(new EmptyTaskListener() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                handler.post(new NotifyDisconnected());
            }
        });
    }

    public boolean isConnecting() {
        return isServiceConnected() && getStatus() == VpnStatus.CONNECTING;
    }

    public boolean isServiceConnected() {
        return SignalService.isConnected();
    }

    /**
     * IDLE with a running service also counts as connected, so connect() treats it as a reconnect.
     */
    public boolean isConnected() {
        return isServiceConnected() && (getStatus() == VpnStatus.CONNECTED
                || getStatus() == VpnStatus.IDLE);
    }

    /**
     * Both must hold: a stored illegal code of 400 and no saved registration. A registered device
     * with that code still connects.
     */
    public boolean needsDeviceRegistration() {
        return SecureStore.getIllegalCode(context) == 400
                && null == SecureStore.getRegisterInfo(context);
    }

    public boolean isBtServer() {
        return null != getCurrentServer() && null != getCurrentServer().server
                && getCurrentServer().server.is_bt();
    }

    /**
     * All must hold: a recorded ping success time above 0, not banned, a current server with its
     * inner server set, and a positive ping delay on it.
     */
    public boolean isQuickConnectEligible() {
        return SecureStore.getPingSuccessTime(context) > 0
                && !SecureStore.isBanned(context)
                && null != getCurrentServer() && null != getCurrentServer().server
                && getCurrentServer().server.getPingDelay() > 0;
    }

    /**
     * Always returns true. It starts the service only when a server is selected, the service is
     * not running and a context exists, and it sets no status and notifies no listeners.
     */
    public synchronized boolean restartVpn() {
        if (null == getCurrentServer() || isServiceConnected() || null == context) {
            return true;
        }

        VpnConfig vpnConfig = buildConfig(getDeviceResponse());
        SignalHelper.getInstance().startVpn(context, vpnConfig, SecureService.class);
        return true;
    }

    /**
     * true marks the checker cancelled, which onNetworkError checks before restarting on a backup.
     * It does nothing before ConnectCallback first creates the checker.
     */
    public void setNetworkListening(boolean cancelled) {
        if (null != pingChecker) pingChecker.setCancelled(cancelled);
    }

    /**
     * On a throw, status becomes ERROR, a no-support toast shows and the checker stays as it was.
     * Otherwise the checker is re-armed, then either quick connect marks success after 160 ms or
     * ConnectCallback starts ping checks after 800 ms.
     */
    private void startVpnService(VpnConfig vpnConfig) {
        try {
            SignalHelper.getInstance().startVpn(this.context, vpnConfig, SecureService.class);
        } catch (Throwable e) {
            setStatus(VpnStatus.ERROR);
            Toast.makeText(context, R.string.no_vpn_support_system, Toast.LENGTH_LONG).show();
            return;
        }

        setNetworkListening(false);

        if (quickConnect) {
            notifyVpnSwitched(true);
            // Quick connect skips the ping check, so the duration is measured at service start
            // rather than at a confirmed ping.
            connectDuration = System.currentTimeMillis() - connectStartTime;

            handler.postDelayed(new ConnectedNotifier(), 160);

        } else {
            notifyVpnSwitched(false);
            handler.postDelayed(new ConnectCallback(), 800);
        }
    }

    /**
     * Listener status controls get a posted disable (false) when the stop starts and a posted
     * enable on success or error. The caller's matching callback runs directly, so it may run
     * before the posted runnable.
     */
    public void syncDisconnVpn(final BaseTask.OnTaskListener listener) {
        DisconnectTask disconnectTask = new DisconnectTask();
        disconnectTask.setListener(new BaseTask.OnTaskListener() {
            @Override
            public void onPrepare() {
                handler.post(new NotifyDisconnectResult(false));
                if (listener != null) {
                    listener.onPrepare();
                }
            }

            @Override
            public void onSuccess(Object result) {
                handler.post(new NotifyDisconnectResult(true));
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError() {
                handler.post(new NotifyDisconnectResult(true));
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        disconnectTask.execute();
    }

    public long getTrafficBytes() {
        // The byte counts are meaningless when unsupported, so 0 is reported.
        if (startRxBytes == TrafficStats.UNSUPPORTED || startTxBytes == TrafficStats.UNSUPPORTED) return 0;
        // Current totals minus the ConnectedNotifier baseline. For example, baselines of 1000 rx
        // and 500 tx with current totals of 3000 and 1200 give 2000 + 700 = 2700; any exception
        // gives 0.
        try {
            long rb = TrafficStats.getTotalRxBytes() - startRxBytes;
            long tb = TrafficStats.getTotalTxBytes() - startTxBytes;
            return rb + tb;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when the list or its config is missing or no server can be chosen. Otherwise
     * the choice becomes current, and so is marked tried, before the config is built from it.
     */
    private VpnConfig prepareConfig(RegisterDeviceResponse deviceResponse) {
        ServiceListResponse listResponse = getServiceList();
        if (null == listResponse || null == listResponse.getConfig()) {
            return null;
        }

        // 默认使用当前选中的服务器
        VpnServer server = getCurrentServer();

        // Auto mode ignores the current server. Manual mode keeps it when its IP is still listed,
        // swaps in the best server of the same country when only the country matches, and
        // otherwise falls back to the overall best.
        if (getMode() == VpnManager.MODE_AUTO) {
            server = ServerSelector.getBestVpnServer(listResponse);
        } else if (getMode() == VpnManager.MODE_MANUAL && null != server && null != server.server) {
            if (ServerSelector.hasSameIp(server, listResponse)) { // 使用上一个选择的
                ;
            } else if (ServerSelector.hasSameCountry(server, listResponse)) { // 国家相同.只更新IP
                Server best = ServerSelector.findBestServer(server.server, listResponse);
                // Mutates the shared VpnServer in place, so any holder of it sees the new inner
                // server.
                server.server = best;
            } else { // 都不相等.使用 BEST
                server = ServerSelector.getBestVpnServer(listResponse);
            }
        }

        if (null != server) {
            setCurrentServer(server);
            return createVpnConfig(deviceResponse);
        }

        return null;
    }

    private VpnConfig buildConfig(@NonNull RegisterDeviceResponse deviceResponse) {
        return createVpnConfig(deviceResponse);
    }

    /**
     * Needs a service list with a config and a current server with its inner server. Ports are
     * computed once and reused until setServiceList recomputes them.
     */
    private VpnConfig createVpnConfig(@NonNull RegisterDeviceResponse deviceResponse) {

        ServiceListResponse listResponse = getServiceList();

        if (null == getPorts()) {
            setPorts(ServerSelector.getPorts(listResponse));
        }

        VpnServer server = getCurrentServer();

        VpnConfig vpnConfig = new VpnConfig();
        vpnConfig.sessionName = context.getString(R.string.app_name);
        vpnConfig.configIntent = null;
        vpnConfig.dnsServers.addAll(listResponse.getConfig().getDns_server());
        vpnConfig.host = server.server.getIp();
        vpnConfig.key = server.server.getObs_key();
        vpnConfig.ports = ports;
        vpnConfig.mtu = listResponse.getConfig().getTun_mtu();
        // An unregistered device sends id 0 and the token built by getDeviceResponse.
        vpnConfig.userId = deviceResponse.getDev_id();
        vpnConfig.userToken = deviceResponse.getDev_token();
        vpnConfig.blackList = buildBlackList();

        return vpnConfig;
    }

    /**
     * Falls back to a fresh response with id 0 and a device id from SecureHelper when none is
     * stored. That response object is not stored here, so it is rebuilt on each call.
     */
    final RegisterDeviceResponse getDeviceResponse() {
        RegisterDeviceResponse deviceResponse = SecureStore.getRegisterInfo(context);
        if (null == deviceResponse) {
            deviceResponse = new RegisterDeviceResponse();
            deviceResponse.setDev_id(0);
            deviceResponse.setDev_token(SecureHelper.getOrCreateDeviceId(context));
        }
        return deviceResponse;
    }

    /**
     * Starts KillBackgroundThread only when the ad config's kill-process list has entries; nothing
     * is passed to the thread.
     */
    private void startAdTask() {
        JSONArray jsonArray = AdConfigManager.getInstance().getKillProcessList();
        if (null != jsonArray && jsonArray.length() > 0)
            new KillBackgroundThread().start();
    }

    // 处理授权&连接 -----------------------------------------

    public android.content.Intent getPrepareIntent() {
        return VpnService.prepare(context);
    }

    /**
     * Rebuilds serverList from the sorted servers of the current serviceList and recomputes ports.
     */
    private void refreshPorts() {
        List<VpnServer> list = ServerSelector.getSortedVpnServers(serviceList);
        updateServerList(list);
    }

    /**
     * Compared by identity, so one listener object is registered once, while equal but distinct
     * objects are both added.
     */
    public void addListener(VpnListener listener) {
        if (indexOfListener(listener) == -1) {
            listeners.add(listener);
        }
    }

    public void removeListener(VpnListener listener) {
        int index = indexOfListener(listener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }

    private int indexOfListener(VpnListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Auto mode returns the first listed server whose IP is untried. For example, list [ip1, ip2,
     * ip3] with ip1 and ip2 tried gives ip3. Manual mode applies the same rule only to servers
     * with the current server's country, and also its area when that area is non-empty. Null means
     * no candidate is left.
     */
    private VpnServer findBackupServer() {
        List<VpnServer> list = getServerList();

        if (null == list) return null;

        if (getMode() == MODE_AUTO) {
            for (VpnServer vs : list) {
                String key = getServerKey(vs);
                if (failedServers.get(key) == null) {
                    return vs;
                }
            }
        } else {
            for (VpnServer vs : list) {
                boolean isSame = TextUtils.isEmpty(getCurrentServer().server.getArea()) ?
                        TextUtils.equals(vs.server.getCountry(), getCurrentServer().server.getCountry()) :
                        TextUtils.equals(vs.server.getCountry(), getCurrentServer().server.getCountry())
                                && TextUtils.equals(vs.server.getArea(), getCurrentServer().server.getArea());
                if (isSame) {
                    String key = getServerKey(vs);
                    if (failedServers.get(key) == null) {
                        return vs;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The IP as a string, so servers sharing an IP count as one for failure tracking.
     */
    private String getServerKey(VpnServer vpnServer) {
        return "" + vpnServer.server.getIp();
    }

    private void notifyVpnSwitched(boolean visible) {
        for (VpnListener listener : listeners) {
            listener.onProgressDurationChange(visible);
        }
    }

    public int getMode() {
        return connectMode;
    }

    public void setMode(int mode) {
        connectMode = mode;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public VpnServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Each server made current is recorded in failedServers right away, so a later
     * findBackupServer in the same attempt skips it. A null server is stored without being
     * recorded.
     */
    public void setCurrentServer(VpnServer currentServer) {
        this.currentServer = currentServer;
        markServerFailed(currentServer);

        handler.post(new NotifyServerUpdated());
    }

    public List<VpnServer> getServerList() {
        return serverList;
    }

    /**
     * A null or empty list keeps the old servers, but ports are recomputed from the service list
     * either way.
     */
    private void updateServerList(List<VpnServer> list) {
        if (null != list && list.size() > 0) {
            serverList.clear();
            serverList.addAll(list);
        }
        setPorts(ServerSelector.getPorts(getServiceList()));
    }

    public ServiceListResponse getServiceList() {
        return serviceList;
    }

    /**
     * Synchronized on this instance together with setStatus and restartVpn. The cache is written
     * only when requested and the list is non-null.
     */
    public synchronized void setServiceList(ServiceListResponse serviceList, boolean writeCache) {
        this.serviceList = serviceList;
        refreshPorts();

        if (null != context && serviceList != null && writeCache) {
            SecureHelper.writeServerCache1(context, serviceList.toString());
        }
    }

    public VpnStatus getStatus() {
        return status;
    }

    /**
     * Listeners are notified through the handler, and NotifyStatusChanged reads the static field
     * when it runs, so a quick second change can be reported twice with the later value.
     */
    public synchronized void setStatus(VpnStatus value) {
        status = value;

        handler.post(new NotifyStatusChanged());

        try {
            // The broadcast, which starts AppService's monitor, is sent only while that monitor is
            // not alive; a failure is logged and the new status stays.
            if (!AppContext.isServiceAlive() && context != null) {
                context.sendBroadcast(new Intent("com.veltazo.secure.vpn_status_change"));
            }
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    public boolean isQuickConnect() {
        return quickConnect;
    }

    /**
     * Creates the map when null, ignores a null server and keeps the first VpnServer stored for an
     * IP.
     */
    private void markServerFailed(VpnServer server) {
        if (null == failedServers) {
            failedServers = new HashMap<>();
        }

        if (null == server) return;

        String key = getServerKey(server);
        if (!failedServers.containsKey(key)) {
            failedServers.put(key, server);
        }
    }

    /**
     * Returns null when there is no disabled-app set and the current server is BT. Otherwise it
     * returns the disabled packages plus, for non-BT servers, the ad config's torrent blacklist.
     * Entries that cannot be read as strings are skipped.
     */
    private List<String> buildBlackList() {
        List<String> list = null;

        Set<String> disableAppList = SecureStore.getDisabledAppList(context);
        if (null != disableAppList) {
            list = new ArrayList<>();
            for (String pkgName : disableAppList) {
                list.add(pkgName);
            }
        }

        if (!isBtServer()) {
            if (null == list) list = new ArrayList<>();

            JSONArray jsonArray = AdConfigManager.getInstance().getTorrentBlacklist();
            if (null != jsonArray && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        list.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
        }

        return list;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * Turning retries off also zeroes retryCount; turning them on keeps the count.
     */
    public void setRetryEnabled(boolean enabled) {
        retryEnabled = enabled;
        if (!retryEnabled) {
            resetRetryCount();
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        if (isRetryEnabled()) {
            retryCount++;
        }
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    private void incrementAttemptCount() {
        attemptCount++;
    }

    private void resetAttemptCount() {
        attemptCount = 0;
    }

    public int[] getPorts() {
        return ports;
    }

    private void setPorts(int[] ports) {
        this.ports = ports;
    }

    public int getPingDelay() {
        return findPingDelay(getCurrentServer());
    }

    /**
     * Prefers the delay of the entry with the same IP in the raw service list. It falls back to
     * the server's own value when the list or its servers are missing or the IP is not found.
     * vpnServer must be non-null.
     */
    private int findPingDelay(VpnServer vpnServer) {
        if (null == serviceList || null == serviceList.getServer()) {
            return vpnServer.server.getPingDelay();
        }

        for (Server server : serviceList.getServer()) {
            if (TextUtils.equals(vpnServer.server.getIp(), server.getIp())) {
                return server.getPingDelay();
            }
        }

        return vpnServer.server.getPingDelay();
    }

    /**
     * Stored markers: 0 when a connect starts, the current time on success, and -1 after a
     * successful disconnect.
     */
    private void saveConnectTime(long time) {
        SecureStore.setConnectedTime(context, time);
    }

    // 连接服务状态 -----------------------------------------
    private class NotifyDisconnectResult implements Runnable {

        /**
         * false disables listener status controls while a stop runs; true enables them again.
         */
        private boolean success = true;

        public NotifyDisconnectResult(boolean success) {
            this.success = success;
        }

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.setStatusEnabled(success);
            }
        }
    }

    /**
     * Clears the stored connect time with -1 before listeners hear of it.
     */
    class NotifyDisconnected implements Runnable {

        @Override
        public void run() {
            saveConnectTime(-1);
            for (VpnListener listener : listeners) {
                listener.onReady();
            }
        }
    }

    private class NotifyServerUpdated implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onServerSelected(getCurrentServer());
            }
        }
    }

    private class NotifyStatusChanged implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onVpnStateChanged(status);
            }
        }
    }

    private class NotifyConnectPrepare implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectClick();
            }
        }
    }

    private class NotifyConnecting implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onShowConfirm();
            }
        }
    }

    private class NotifyReconnecting implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onDisconnectAd();
            }
        }
    }

    // 设备被标记为非法且未注册
    private class NotifyIllegalDevice implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onServicesInvalid();
            }
        }
    }

    private class NotifyConnectError implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onIdle();
            }
        }
    }

    private class NotifyServiceError implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onP2pWarning();
            }
        }
    }

    /**
     * Posted by connect() just before status turns CONNECTING.
     */
    private class NotifyConnectProgress implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onDisconnect();
            }
        }
    }

    private class NotifyServerChanged implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onServerChanged(getCurrentServer());
            }
        }
    }

    /**
     * Posted on final failure, both from onConnectFailed and when ConnectCallback finds no backup.
     */
    private class NotifyConnectFail implements Runnable {

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectRecorded();
            }
        }
    }

    // 空实现, 按需覆写
    class EmptyTaskListener implements BaseTask.OnTaskListener {

        @Override
        public void onPrepare() {
        }

        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onError() {
        }
    }

    /**
     * Scheduled by startVpnService 800 ms after a non-quick start. The constructor is private, so
     * only this class creates it.
     */
    public class ConnectCallback implements Runnable {

        private ConnectCallback() {
        }

        /**
         * Each failure counts an attempt and tries the next untried server. With none left, it
         * stops with FAIL and reports to analytics unless url is conn_cancel.
         */
        public void onNetworkError(String url, int code, String error) {
            incrementAttemptCount();

            VpnServer server = findBackupServer();
            if (server == null) {
                setStatusAfterStop(VpnStatus.FAIL);
                handler.post(new NotifyConnectFail());

                if (!TextUtils.equals(url, "conn_cancel")) {
                    AnalyticsEvents.reportVpnConnectFail(context, false);
                }
            } else {
                // Becomes current, and is marked tried, before the old tunnel stops, so a further
                // failure moves on to another server.
                setCurrentServer(server);
                handler.post(new NotifyServerChanged());

                syncDisconnVpn(new EmptyTaskListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // The restart is skipped if AppManager reports a scan or the checker was
                        // cancelled in the meantime. Otherwise, with quickConnect unchanged,
                        // startVpnService re-arms the checker and schedules another
                        // ConnectCallback for the backup.
                        if (!AppManager.peekInstance().isScanned() && !pingChecker.isCancelled())
                            startVpnService(buildConfig(getDeviceResponse()));
                    }
                });
            }
        }

        /**
         * Measured from the connect() start to the ping success, so the duration includes any
         * backup rounds.
         */
        public void onNetworkConnected() {
            connectDuration = System.currentTimeMillis() - connectStartTime;
            handler.post(new ConnectedNotifier());
        }

        @Override
        public void run() {
            // One PingChecker is kept and reused across rounds. Its URLs are reloaded and this
            // object is registered again as its status listener on each run.
            if (null == pingChecker) {
                pingChecker = new PingChecker(context);
            }
            pingChecker.loadPingUrls();
            pingChecker.setNetWorkStatusListener(this);
            pingChecker.startChecks();
        }
    }

    /**
     * Baselines are taken before status becomes CONNECTED, so getTrafficBytes counts from here. A
     * TrafficStats failure keeps the previous baselines.
     */
    private class ConnectedNotifier implements Runnable {

        @Override
        public void run() {
            try {
                startRxBytes = TrafficStats.getTotalRxBytes();
                startTxBytes = TrafficStats.getTotalTxBytes();
            } catch (Exception e) {
                // Ignore
            }

            saveConnectTime(System.currentTimeMillis());
            SecureStore.recordConnectResult(context, getCurrentServer(), System.currentTimeMillis(), true);

            for (VpnListener listener : listeners) {
                listener.onVpnDisconnected(getCurrentServer());
            }

            // Set last, after storage and listener calls, so anything reacting to CONNECTED finds
            // the connect time already saved.
            setStatus(VpnStatus.CONNECTED);
        }
    }
}
