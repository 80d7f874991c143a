package com.veltazo.secure.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.listener.AdListener2;
import com.veltazo.secure.R;
import com.veltazo.secure.app.task.CacheFetchThread;
import com.veltazo.secure.app.task.PingThread;
import com.veltazo.secure.helper.DialogHelper;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.util.ad.AdHelper;
import com.veltazo.secure.service.AppService;
import com.veltazo.secure.view.dialog.LoadingDialog;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;

import org.json.JSONObject;

/**
 * Schedules delayed VPN checks and ad attempts when the app goes to the background. On return, it
 * may show a loading dialog and then a "back_app" ad.
 */
public class AppContext extends BaseApplication implements AdListener2 {

    private static AppContext instance;
    private long lastActiveTime;
    private Handler handler;
    private LoadingDialog dialog;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Zero means the app was never backgrounded. onAppForeground then stamps the current time,
        // so the first return measures zero elapsed time.
        lastActiveTime = 0;

        AppManager.getInstance(this);
        final VpnManager vpnManager = VpnManager.getInstance(this);
        vpnManager.fetchServiceList();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppManager.peekInstance().release();
    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
    }

    @Override
    public void onNativeAdLoaded(BaseNativeAd baseAd) {

    }

    @Override
    public void onAppBackground(final Activity activity) {
        lastActiveTime = System.currentTimeMillis();

        /* 退到后台后：
         * VPN处于连接状态时：
         * 1.当前服务器Ping值异常时，延迟后重新Ping服务器
         * 2.延迟尝试展示“back_app”广告
         * 3.延迟尝试展示“vpn_disconnect”广告
         * 4.网络信息发生变化时，延迟启动CacheFetchThread
         * 无论VPN是否处于连接状态，延迟尝试展示“vpn_conn_succ”广告
         * */

        if (handler == null) {
            handler = new Handler();
        } else {
            // Drops tasks left from an earlier background period, so repeated backgrounding does
            // not stack duplicate pings or ad attempts.
            handler.removeCallbacksAndMessages(null);
        }

        final VpnManager vpnManager = VpnManager.peekInstance();
        if (vpnManager != null && vpnManager.isConnected()) {
            // 1.当前连接的服务器Ping值异常时，延迟后重新Ping服务器
            if (vpnManager.getCurrentServer() != null && vpnManager.getCurrentServer().server.getPingDelay() < 0) {
                // The delays run in this order: back_app at 10 s, ping at 15 s, vpn_disconnect at
                // 20 s, vpn_conn_succ at 25 s and cache fetch at 30 s. Each task rechecks the
                // activity and the connection, since either may change during the delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity.isFinishing() || !vpnManager.isConnected()) return;
                            if (vpnManager.getCurrentServer().server.getPingDelay() < 0) {
                                // 无论是自动、还是选定的服务器，只要是ping值异常，就开始尝试Ping
                                if (vpnManager.getMode() == VpnManager.MODE_AUTO) {
                                    // In auto mode the whole service list is pinged; otherwise
                                    // only the selected server is pinged.
                                    new PingThread(ServerSelector.toPings(vpnManager.getServiceList())).start();
                                } else {
                                    new PingThread(vpnManager.getCurrentServer()).start();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 15000L);
            }

            // 2.VPN仍处于连接状态时，尝试展示“back_app”广告
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity.isFinishing() || !vpnManager.isConnected()) return;
                        AdManager.showAd(activity, "back_app");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 10000L);

            // 3.VPN仍处于连接状态时，尝试展示“vpn_disconnect”广告
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity.isFinishing() || !vpnManager.isConnected()) return;
                        AdManager.showAd(activity, "vpn_disconnect");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 20000L);

            // 4.网络信息发生变化时，VPN仍处于连接状态则启动CacheFetchThread
            if (SecureHelper.isNetInfoChanged(activity)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity.isFinishing() || !vpnManager.isConnected()) return;
                            new CacheFetchThread(AppContext.this).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 30000L);
            }
        }

        // 无论VPN是否处于连接状态，尝试展示“vpn_conn_succ”广告
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs whether or not the VPN is connected, so only the activity is
                    // checked.
                    if (activity.isFinishing()) return;
                    AdManager.showAd(activity, "vpn_conn_succ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 25000L);
    }

    @Override
    public void onAppForeground(final Activity activity) {
        // Covers a return with no recorded background time, which makes the elapsed time zero.
        if (lastActiveTime <= 0) {
            lastActiveTime = System.currentTimeMillis();
        }

        try {
            // Closes any loading dialog left from the previous return before a new one may be
            // created.
            DialogHelper.dismissIfSafe(activity, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* VPN处于连接状态且在后台停留时间达到设定值时，
         * 先显示加载框，加载框关闭后尝试展示“back_app”广告 */
        VpnManager vpnManager = VpnManager.peekInstance();
        if (vpnManager != null && vpnManager.isConnected()) {
            JSONObject adLimit = AdConfigManager.getInstance().getAdLimitJson();
            // back_switch_time is in seconds, so 60 becomes 60000 ms. A missing config or key
            // falls back to 60 s.
            int switchTime = adLimit != null ? adLimit.optInt("back_switch_time", 60) * 1000 : 60000;
            if (AdHelper.isPlacementEnabled("back_app")
                    && System.currentTimeMillis() - lastActiveTime >= switchTime) {
                BaseAd baseAd = AdManager.getFirstLoadedAd("back_app");
                // The dialog appears only when a loaded ad exists and its show limit allows it.
                // The ad itself is attempted only after the dialog is dismissed.
                if (baseAd != null && baseAd.checkShowLimit(activity, baseAd)) {
                    try {
                        dialog = new LoadingDialog(activity);
                        dialog.setDialogCancelable(false);
                        dialog.setDialogMessage(getString(R.string.label_loading));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The outcome is reported for "back_app" whether or not the ad is
                                // shown.
                                boolean shown = AdManager.tryShowAdWithView("back_app", null, null);
                                if (!shown) {
                                    AnalyticsEvents.reportAdNotShown(AppContext.this, "back_app");
                                } else {
                                    AnalyticsEvents.reportAdExpectedShow(AppContext.this, "back_app");
                                }
                            }
                        });
                        DialogHelper.showIfSafe(activity, dialog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * True only when the AppService instance exists and reports its monitor as alive.
     */
    public static boolean isServiceAlive() {
        return AppService.getInstance() != null && AppService.getInstance().isMonitorAlive();
    }
}
