/*
 * Maintains one app-wide status-bar notification, id -1, that shows VPN connection state and the
 * traffic since the previous update, reusing a single builder. updateNotification is the entry
 * point. While a VpnManager service is connected, it posts an ongoing notification with the
 * server's country flag. Otherwise it posts a dismissible one with the launcher icon until the
 * user swipes it away. Taps and swipes come back as broadcasts, with the class's TAG as action, to
 * the receiver registered in the constructor, which opens MainActivity or records the deletion.
 * The connected, deleteIntentSet and deleteRequested flags carry state between calls and
 * broadcasts.
 */
package com.veltazo.secure.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VpnNotification {

    private static final String TAG = VpnNotification.class.getSimpleName();
    private static VpnNotification instance = null;

    /**
     * Static, and set by the constructor.
     */
    private static Context appContext;
    private NotificationReceiver receiver;

    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder builder;
    private Notification notification;

    // 显示网速监控通知栏时，缓存用到的国家/地区图标，方便访问
    private Map<String, Bitmap> iconCache;
    // 当前国家/地区或Logo图标
    private Bitmap currentIcon;

    private long lastRxBytes = 0;
    private long lastTxBytes = 0;

    // 用户删除了未连接状态的通知栏
    private boolean deleteRequested = false;
    // 已显示连接状态的通知栏
    private boolean connected = false;
    // 已为未连接状态的通知栏设置 delete intent
    private boolean deleteIntentSet = false;

    public VpnNotification() {
        appContext = AppContext.getInstance();
        notificationManager = NotificationManagerCompat.from(appContext);
        iconCache = new HashMap<>();

        // If building fails, builder stays null and updateNotification does nothing.
        try {
            initBuilder(appContext, R.mipmap.icon_notification);
        } catch (Exception e) {
            Log.printException(e);
        }

        if (receiver == null) {
            receiver = new NotificationReceiver();
        }

        // The filter action matches the action set in buildPendingIntent, so the pending intents
        // built below are delivered to this receiver.
        IntentFilter intentFilter = new IntentFilter(TAG);
        appContext.registerReceiver(receiver, intentFilter);
    }

    public static VpnNotification getInstance() {
        if (instance == null) {
            synchronized (VpnNotification.class) {
                if (instance == null) {
                    // Created lazily: the first call registers the receiver and builds the
                    // notification.
                    instance = new VpnNotification();
                }
            }
        }

        return instance;
    }

    private boolean snapshotTraffic() {
        try {
            lastRxBytes = TrafficStats.getTotalRxBytes();
            lastTxBytes = TrafficStats.getTotalTxBytes();

            // Returns false when the platform reports UNSUPPORTED for either counter.
            if (lastRxBytes == TrafficStats.UNSUPPORTED || lastTxBytes == TrafficStats.UNSUPPORTED) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private PendingIntent buildPendingIntent(Context context, String action, int requestCode,
                                             int flags) {
        Intent intent = new Intent();
        intent.setAction(TAG);
        // The extra selects the action handled by NotificationReceiver. Distinct request codes
        // (2002 for content, 2003 for delete) keep the two PendingIntents separate, since their
        // Intents otherwise match.
        intent.putExtra("secure_key_action", action);

        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * 是否启动了网速监控服务
     *
     * @return Ture 显示网速监控
     */
    private boolean isServiceRunning() {
        return SecureStore.isNetSpeedNotificationShown(appContext);
    }

    private Bitmap getFlagBitmap(String countryCode) {
        if (!iconCache.containsKey(countryCode)) {
            // 根据国家/地区编码获取对应的图标
            int resId = appContext.getResources().
                    getIdentifier("flag_" + countryCode.toLowerCase(Locale.US),
                            "drawable", appContext.getPackageName());
            // Example: country code US looks up drawable flag_us. Each code is decoded at most
            // once, and the result, whatever it is, is stored under that code.
            Bitmap flagIcon = BitmapFactory.decodeResource(appContext.getResources(), resId);
            iconCache.put(countryCode, flagIcon);
        }

        return iconCache.get(countryCode);
    }

    private Bitmap getDefaultIcon() {
        if (!iconCache.containsKey("default_icon")) {
            // Also assigns currentIcon, but only on the first call.
            currentIcon = BitmapFactory.decodeResource(appContext.getResources(),
                    R.mipmap.ic_launcher);
            iconCache.put("default_icon", currentIcon);
        }

        return iconCache.get("default_icon");
    }

    /**
     * 更新通知栏
     */
    public void updateNotification() {
        // Nothing is posted unless the net-speed notification setting stored in SecureStore is on.
        if (builder == null || !isServiceRunning()) return;

        try {
            if (VpnManager.peekInstance().isServiceConnected()) {
                int resId;
                if (VpnManager.peekInstance().getStatus() == VpnStatus.CONNECTING) {
                    resId = R.string.op_connecting;
                } else {
                    resId = R.string.op_connected;
                }

                // Connecting clears the user's earlier swipe, so a later disconnect shows the
                // notification again and reattaches the delete intent.
                deleteRequested = false;
                deleteIntentSet = false;
                if (!connected) {
                    connected = true;
                }

                // Without a current server, the previous currentIcon is reused.
                if (VpnManager.peekInstance().getCurrentServer() != null) {
                    currentIcon = getFlagBitmap(
                            VpnManager.peekInstance().getCurrentServer().server.getCountry());
                }
                postNotification(true, appContext.getResources().getString(resId), getTrafficSummary(),
                        currentIcon);
            } else {
                // Once the user has swiped the disconnected notification away, it stays hidden
                // until the next connected update.
                if (!deleteRequested) {
                    connected = false;
                    if (!deleteIntentSet) {
                        deleteIntentSet = true;
                        // FLAG_CANCEL_CURRENT replaces any earlier delete PendingIntent with this
                        // one.
                        builder.setDeleteIntent(buildPendingIntent(appContext, "secure_delete",
                                2003, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                    currentIcon = getDefaultIcon();
                    postNotification(false, appContext.getResources().getString(R.string.op_connect),
                            getTrafficSummary(), currentIcon);
                } else {
                    cancelIfShowing();
                }
            }
        } catch (Exception ex) {
            // Exceptions during the update, such as from VpnManager, are printed, and the update
            // stops there.
            ex.printStackTrace();
        }
    }

    private void postNotification(boolean isOngoing, String contentTitle, String contentText,
                                  Bitmap bitmap) {
        builder.setOngoing(isOngoing);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setLargeIcon(bitmap);

        notification = builder.build();
        // The fixed id -1 makes each post replace the previous notification.
        notificationManager.notify(-1, notification);
    }

    /**
     * 如果通知栏正在显示，则取消掉
     *
     * @return true 通知栏正在显示，false 没有通知栏出现
     */
    public boolean cancelIfShowing() {
        // deleteIntentSet stands for the disconnected notification having been posted, and
        // connected for the ongoing one.
        boolean showing = connected || deleteIntentSet;

        if (showing) {
            connected = false;
            deleteIntentSet = false;
            this.cancelNotification();
        }

        return showing;
    }

    private String getTrafficSummary() {
        try {
            // Example: with 1000 received bytes at the last snapshot and 1500 now, the text shows
            // 500 received. The first call subtracts 0, so it shows the totals since device boot.
            long rxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
            long txBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;

            // A counter smaller than its snapshot gives a negative delta, which is shown as 0.
            if (rxBytes < 0) rxBytes = 0;
            if (txBytes < 0) txBytes = 0;

            String contentText = formatTraffic(rxBytes, txBytes);
            // Taking the snapshot after formatting makes the next call measure only the traffic
            // since this one.
            snapshotTraffic();

            return contentText;
        } catch (Exception e) {
            Log.printException(e);
            return formatTraffic(0, 0);
        }
    }

    private void initBuilder(Context context, @DrawableRes int logo) {
        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(logo);
        builder.setShowWhen(false);
        builder.setColor(appContext.getResources().getColor(R.color.color_main));

        builder.setContentIntent(buildPendingIntent(context, "secure_content", 2002,
                PendingIntent.FLAG_CANCEL_CURRENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // VISIBILITY_SECRET keeps the notification off the lock screen on Lollipop and later.
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }
    }

    private String formatTraffic(long rxBytes, long txBytes) {
        if (appContext == null) {
            return "";
        }

        String down = appContext.getString(R.string.label_down) +
                SizeFormatter.formatBytes(appContext, rxBytes, true);
        String up = appContext.getString(R.string.label_up) +
                SizeFormatter.formatBytes(appContext, txBytes, true);

        return down + "  " + up;
    }

    private void openMainActivity() {
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appContext.startActivity(intent);
    }

    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(-1);
        }
    }

    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("secure_key_action");

            if (TextUtils.equals(action, "secure_content")) {
                openMainActivity();
            } else if (TextUtils.equals(action, "secure_delete")) {
                // Marks the swipe so that updateNotification keeps the disconnected notification
                // hidden.
                deleteRequested = true;
                cancelNotification();
            }

            // The status bar is collapsed after every broadcast, whatever the action.
            AppUtil.collapseStatusBar(appContext);
        }
    }
}
