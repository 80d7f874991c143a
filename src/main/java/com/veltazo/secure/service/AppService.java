/*
 * Keeps a sticky background service that watches the VPN link and the screen, and repairs the link
 * when it drops or stops carrying traffic. A receiver for screen on/off and the VPN status-change
 * action starts one monitor thread that ticks once a second. On each tick the thread may post
 * notification refreshes to a background looper, compare traffic counters, and send reconnect or
 * idle messages to the main-thread handler. When traffic stops growing it starts a check thread
 * that fetches a test file from the current server; after three failures it pings same-region
 * servers and passes the chosen one to the main handler to connect. The static running and
 * checkRunning flags and the atomic counters are the state these threads share.
 */
package com.veltazo.secure.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.net.BaseTask;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.helper.VpnNotification;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.comparator.VpnServerComparator;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AppService extends Service {
    private static final String TAG = AppService.class.getSimpleName();

    /**
     * Loop flag for MonitorThread, cleared in onDestroy so the loop exits after its current tick;
     * volatile because it is written on the main thread and read on the monitor thread.
     */
    private static volatile boolean running = false;
    /**
     * Set by CheckThread.start and cleared in its finally block; the monitor tick and updateStat
     * both skip starting work while it is true.
     */
    private static volatile boolean checkRunning = false;

    /**
     * Set in onCreate and returned by getInstance, so other code can reach the running service.
     */
    private static AppService instance = null;
    /**
     * Shared HTTP client, created lazily by the first CheckThread with one retry and a 6000 ms
     * timeout, then reused by later checks.
     */
    private static HttpClients httpClient;

    private Context context;
    private Looper looper;
    private MonitorThread monitorThread;
    private ServiceHandler workHandler;
    private ScreenReceiver screenReceiver;

    private VpnManager vpnManager;
    private VpnNotification vpnNotification;
    /**
     * Wall-clock time of the last screen-on broadcast; while it is 0 the next screen-on always
     * calls startProcessService.
     */
    private long lastScreenOnTime;
    private AtomicBoolean screenOn = new AtomicBoolean(true);
    /**
     * Set on older Android while a torrent app runs on a non-BT server, so the disconnect the
     * monitor triggers is not followed by an automatic restart in the 201 handler.
     */
    private boolean skipReconnect = false;
    /**
     * True from when CheckThread hands a replacement server to the main handler until
     * connectServer reports success or error; while true, no new check or reconnect tick starts.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Consecutive failed test-file fetches; at 3 the server is switched, and any non-zero value
     * shortens the traffic check interval from 30 to 10 seconds.
     */
    private AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Value of the traffic counter stat[1] at the last sample; 0 means no sample has been taken
     * for the current connection.
     */
    private AtomicLong baselineStat = new AtomicLong(0);

    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 201: {
                    // Skipped after the monitor's own torrent-app disconnect, so that deliberate
                    // drop is not undone.
                    if (!skipReconnect) {
                        // By the time this runs, 4 s after it was sent, the interface is checked
                        // again: if none is up the VPN is restarted, and if one is up only the
                        // status is set to idle.
                        if (!SignalUtil.hasVpnConnected()) {
                            Log.i(TAG, "Secure VPN interrupt, need to reconnect");
                            if (!vpnManager.isServiceConnected()) {
                                AnalyticsEvents.reportVpnInterruptReconnect(context);
                            }
                            vpnManager.restartVpn();
                        } else {
                            Log.i(TAG, "Secure VPN interrupt and Another VPN is Running, no need to reconnect");
                            if (!vpnManager.isServiceConnected()) {
                                AnalyticsEvents.reportVpnInterruptOtherVpn(context);
                            }
                            vpnManager.setStatus(VpnStatus.IDLE);
                        }
                    }
                    break;
                }
                case 302: {
                    Log.i(TAG, "Secure VPN interrupt，no need to resume");
                    if (!vpnManager.isServiceConnected()) {
                        AnalyticsEvents.reportVpnInterruptOtherVpn(context);
                    }
                    vpnManager.setStatus(VpnStatus.IDLE);
                    break;
                }
                case 401: {
                    // The replacement is applied only while still connected; otherwise
                    // reconnecting stays true until updateStat sees the disconnect and clears it.
                    if (vpnManager.isConnected()) {
                        Log.i(TAG, "CHECK_SERVERS_SHUT_DOWN");
                        AnalyticsEvents.sendEvent(context, "server_shut_down_reconnect", null);
                        try {
                            VpnServer remoteServer = (VpnServer) msg.obj;
                            // Both result callbacks clear reconnecting so the monitor resumes
                            // checks; onPrepare needs no action.
                            vpnManager.connectServer(remoteServer, new BaseTask.OnTaskListener() {
                                @Override
                                public void onPrepare() {

                                }

                                @Override
                                public void onSuccess(Object result) {
                                    reconnecting.set(false);
                                }

                                @Override
                                public void onError() {
                                    reconnecting.set(false);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.instance = this;
        screenReceiver = new ScreenReceiver();
        vpnManager = VpnManager.peekInstance();
        // Screen-on notification refreshes are posted to this background thread so they run off
        // both the monitor and the main thread.
        if (null == looper) {
            HandlerThread thread = new HandlerThread("IntentService[" + TAG + "]");
            thread.start();
            looper = thread.getLooper();
        }
        if (null == workHandler) {
            workHandler = new ServiceHandler(looper);
        }

        // The receiver starts the monitor when the status-change action arrives and tracks screen
        // state for the other two actions.
        IntentFilter intentFilter = new IntentFilter(TAG);
        intentFilter.addAction("com.veltazo.secure.vpn_status_change");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; incoming
        // intents carry no work.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued reconnect and check messages are dropped so none run after destroy, and the
        // monitor loop and the work looper end with the service.
        if (this.mainHandler != null) this.mainHandler.removeCallbacksAndMessages(null);
        if (this.workHandler != null) this.workHandler.removeCallbacksAndMessages(null);
        running = false;
        if (monitorThread != null) monitorThread.interrupt();
        if (looper != null) looper.quit();
        super.onDestroy();
        // Nulling the receiver after unregistering means a repeated call will not unregister it
        // again.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away and isServiceConnected is false, any showing VPN
        // notification is removed.
        if (vpnNotification != null && !VpnManager.peekInstance().isServiceConnected()) {
            vpnNotification.cancelIfShowing();
        }
        super.onTaskRemoved(rootIntent);
    }

    public static AppService getInstance() {
        return instance;
    }

    /**
     * Handler on the background looper; it only runs posted Runnables such as screenOnTask and
     * handles no messages of its own.
     */
    private class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if (TextUtils.equals(action, "com.veltazo.secure.vpn_status_change")) {
                startMonitor();
            }
        }
    }

    public boolean isMonitorAlive() {
        return (monitorThread != null && monitorThread.isAlive());
    }

    /**
     * Starts the thread only while monitorThread is null; the field is never reset, so later
     * status-change broadcasts do not start a second loop.
     */
    public void startMonitor() {
        if (monitorThread == null) {
            running = true;
            monitorThread = new MonitorThread();
            monitorThread.start();
        }
    }

    /**
     * Once-per-second loop in which systemTime counts ticks, so each modulo test fires every N
     * seconds. With the screen on, the reconnect check runs at ticks 10, 20, 30…; with it off, at
     * 40, 80…
     */
    private class MonitorThread extends Thread {
        @Override
        public void run() {
            try {
                // interval to reconnect
                int middleInterval;
                long systemTime = 0;
                while (running) {
                    if (screenOn.get()) {
                        middleInterval = 10;
                        // A NullPointerException from the lookup is ignored, and the lookup is
                        // tried again on the next screen-on tick.
                        if (vpnNotification == null) {
                            try {
                                vpnNotification = VpnNotification.getInstance();
                            } catch (NullPointerException e) {

                            }
                        }
                        // The traffic check runs only while the screen is on; with the screen off,
                        // only the slower reconnect test below continues.
                        workHandler.post(screenOnTask);
                        updateStat(systemTime);
                    } else {
                        middleInterval = 40;
                    }
                    // connect interrupt reconnect, interval less than 1 min
                    if (systemTime > 0 && systemTime % middleInterval == 0
                            && !reconnecting.get() && !checkRunning && isVpnReady()) {
                        // Reached only when no reconnect or check is in flight and isVpnReady
                        // holds. With no VPN interface but a working network, 201 is sent after a
                        // 4 s delay, and any pending 201 is removed first so only one waits;
                        // otherwise 302 is sent at once.
                        if (!SignalUtil.hasVpnConnected() && NetUtil.isNetConnected(context)) {
                            mainHandler.removeMessages(201);
                            Message message = mainHandler.obtainMessage(201);
                            mainHandler.sendMessageDelayed(message, 4000L);
                        } else {
                            mainHandler.removeMessages(302);
                            mainHandler.obtainMessage(302).sendToTarget();
                        }
                    }
                    // below Android 5.0: disconnect while a torrent app runs on a non-torrent server
                    if (systemTime > 0 && systemTime % 35 == 0
                            && AppUtil.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
                        // Every 35 s below Lollipop, the code disconnects when a torrent app runs
                        // while the current server is not a BT server. skipReconnect is set first
                        // so the drop is not restarted, and it is cleared on a later 35 s tick
                        // when the condition no longer holds.
                        if (vpnManager.isConnected() && vpnManager.getCurrentServer() != null
                                && !vpnManager.getCurrentServer().server.is_bt()
                                && SecureHelper.isTorrentAppRunning(context)) {
                            skipReconnect = true;
                            mainHandler.post(reconnectTask);
                        } else {
                            skipReconnect = false;
                        }
                    }

                    Thread.sleep(1000);
                    systemTime++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Checks traffic while connected: every 30 s, or every 10 s after a failure, it compares
         * stat[1] with the baseline. For example, with a baseline of 5000, a reading of 5000 gives
         * delta 0 and starts a CheckThread if the network is up, while a reading of 5200 gives 200
         * and resets failCount. The baseline is then re-read for the next interval.
         */
        private void updateStat(long systemTime) {
            if (vpnManager != null) {
                if (failCount == null) {
                    failCount = new AtomicInteger(0);
                }
                if (baselineStat == null) {
                    baselineStat = new AtomicLong(0);
                }

                // A disconnect clears the counters and the reconnecting flag, so the next
                // connection starts from a fresh baseline.
                if (!vpnManager.isConnected()) {
                    failCount.set(0);
                    baselineStat.set(0);
                    reconnecting.set(false);
                } else {
                    if (baselineStat.get() == 0) {
                        long stat[] = SignalHelper.getInstance().getStat();
                        baselineStat.set(stat[1]);
                    }

                    int mills = failCount.get() <= 0 ? 30 : 10;
                    if (systemTime > 0 && systemTime % mills == 0) {
                        long stat[] = SignalHelper.getInstance().getStat();
                        long delta = stat[1] - baselineStat.get();
                        if (delta <= 0 && NetUtil.isNetConnected(context)) {
                            if (!checkRunning && !reconnecting.get()) {
                                new CheckThread().start();
                            }
                        } else {
                            failCount.set(0);
                        }
                        baselineStat.set(SignalHelper.getInstance().getStat()[1]);
                    }
                }
            }
        }
    }

    /**
     * Requests a test file from the current server over HTTP and, after repeated failures,
     * switches to the fastest reachable server of the same region.
     */
    private class CheckThread extends Thread {
        @Override
        public synchronized void start() {
            // A second CheckThread created while one is running is never started. checkRunning is
            // set before the thread runs, so updateStat sees it at once.
            if (!checkRunning) {
                checkRunning = true;
                super.start();
            }
        }

        @Override
        public void run() {
            try {
                // no current server, exit
                VpnServer server = vpnManager.getCurrentServer();
                if (server == null || server.server == null) return;

                String result = null;
                // The test file is fetched from port 81 of the server's IP. Only a body equal to
                // "signal!\n" counts as success; an exception leaves result null, which counts as
                // a failure.
                String url = String.format(Locale.US, "http://%s:81/hello.txt", server.server.getIp());
                try {
                    if (httpClient == null) {
                        httpClient = new HttpClients();
                        httpClient.setRetryTime(1);
                        httpClient.setHttpTimeOut(6000);
                    }
                    result = httpClient.get(url, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the VPN dropped during the request, the check stops without counting a
                // failure.
                if (resetState()) return;

                if (TextUtils.equals(result, "signal!\n")) {
                    failCount.set(0);
                    return;
                }

                // Three failed checks in a row raise failCount to 1, 2 and 3, and the third starts
                // the server switch.
                failCount.set(failCount.get() + 1);
                if (failCount.get() >= 3) {
                    // Candidates are the servers ServerSelector returns for the current server's
                    // region. If the list is empty the check ends with failCount still at 3 or
                    // more, so the next failed check tries to switch again.
                    List<Server> serverList = ServerSelector.getSameRegionServers(
                            server.server, vpnManager.getServiceList());
                    if (serverList == null || serverList.size() <= 0) {
                        return;
                    }
                    final List<Ping> serverPingList = new ArrayList<>();
                    for (Server string : serverList) {
                        serverPingList.add(new Ping(string.getIp(), string.getObs_key()));
                    }
                    final int[] ports = ServerSelector.getPorts(vpnManager.getServiceList());
                    // ping server list
                    SignalHelper.getInstance().testPing(serverPingList, ports, 3);
                    // The check also stops if the VPN dropped while pinging, or if no server
                    // answered.
                    if (resetState()) return;

                    if (!ServerSelector.hasReachablePing(serverPingList)) {
                        return;
                    }

                    // store ping delays on the servers
                    for (Ping ping : serverPingList) {
                        // Results are matched by IP, so each ping delay is copied onto every
                        // server with that IP.
                        for (Server string : serverList) {
                            if (TextUtils.equals(ping.ip, string.getIp())) {
                                string.setPingDelay(ping.pingDelay);
                            }
                        }
                    }

                    final List<VpnServer> serversWithLatency = new ArrayList<>();
                    for (Server string : serverList) {
                        VpnServer vpnServer = new VpnServer();
                        vpnServer.server = string;
                        serversWithLatency.add(vpnServer);
                    }
                    // VpnServerComparator decides the order, and the first element becomes the
                    // target.
                    Collections.sort(serversWithLatency, new VpnServerComparator());
                    final VpnServer remoteServer = serversWithLatency.get(0);

                    // reconnecting is set before the message is sent so the monitor starts no new
                    // check until the 401 handler's callback clears it.
                    reconnecting.set(true);
                    Message message = mainHandler.obtainMessage(401);
                    message.obj = remoteServer;
                    message.sendToTarget();

                    failCount.set(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared on every exit, including early returns and exceptions, so later checks
                // can start.
                checkRunning = false;
            }
        }

        /**
         * Resets the counters when the VPN is no longer connected.
         *
         * @return true if the state was reset, false otherwise
         */
        private boolean resetState() {
            boolean reset = false;
            // Clearing baselineStat makes updateStat take a fresh sample on the next connection.
            if (!vpnManager.isConnected()) {
                failCount.set(0);
                baselineStat.set(0);
                reset = true;
            }
            return reset;
        }
    }

    /**
     * The monitor's reconnect tick acts only in this state: status CONNECTED, a current server
     * present, and isServiceConnected false.
     */
    private boolean isVpnReady() {
        VpnStatus status = vpnManager.getStatus();
        return !vpnManager.isServiceConnected()
                && vpnManager.getCurrentServer() != null
                && status == VpnStatus.CONNECTED;
    }

    private void onScreenOn() {
        if (screenOn == null) screenOn = new AtomicBoolean();
        screenOn.set(true);
        // The first screen-on, or one more than 60 s after the previous one, may start
        // ProcessService. For example, a screen-on after 90 s gives 90 > 60 and triggers it, while
        // one after 30 s does not; because the time is updated on every screen-on, frequent
        // toggling keeps delaying it.
        if (lastScreenOnTime == 0
                || (lastScreenOnTime > 0
                && (System.currentTimeMillis() - lastScreenOnTime) / 1000 > 60)) {
            startProcessService();
        }
        lastScreenOnTime = System.currentTimeMillis();
    }

    private void onScreenOff() {
        if (screenOn == null) screenOn = new AtomicBoolean();
        screenOn.set(false);
    }

    private Runnable screenOnTask = new Runnable() {
        @Override
        public void run() {
            if (vpnNotification != null) {
                vpnNotification.updateNotification();
            }
        }
    };

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread; skipReconnect, set before this is posted, keeps the 201
            // handler from restarting the VPN.
            vpnManager.disconnect();
        }
    };

    /**
     * Starts ProcessService with process=1 only when no check time is stored or DateUtil reports
     * the stored time as before now. ProcessService repeats this test and records the time itself.
     */
    private void startProcessService() {
        try {
            long lastTime = SecureStore.getGfwCheckTime(context);
            if (lastTime <= 0 || DateUtil.lastTimeIsBeforeNow(lastTime, 11, 1)) {
                Intent intent = new Intent(context, ProcessService.class);
                intent.putExtra("process", 1);
                startService(intent);
            }
        } catch (Exception e) {
            Log.printException(e);
        }
    }
}
