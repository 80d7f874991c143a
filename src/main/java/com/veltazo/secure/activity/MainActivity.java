/*
 * Drives the main VPN screen: the status view, the navigation drawer, the country-flag button, and
 * the dialogs for connecting, disconnecting, rating and updates. A VpnListener is registered with
 * the shared VpnManager in onCreate and removed in onDestroy; it feeds every state change into the
 * status view and the flag. User actions come back through onClick and onActivityResult, whose
 * request codes 19, 18 and 1001 match the startActivityForResult calls further down. The
 * splashShowing flag holds back the status-view setup and the update check until hideSplash runs.
 * The reconnecting flag stops lifecycle refreshes from overwriting the views during a
 * disconnect-then-reconnect cycle.
 */
package com.veltazo.secure.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.admob.AdmobNativeAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.net.BaseTask;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.app.AppManager;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.fragment.SplashFragment;
import com.veltazo.secure.helper.DialogHelper;
import com.veltazo.secure.helper.RateManager;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.helper.ShareHelper;
import com.veltazo.secure.helper.VpnNotification;
import com.veltazo.secure.util.ad.AdHelper;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.net.response.CheckUpdateResponse;
import com.veltazo.secure.net.task.CheckUpdateThread;
import com.veltazo.secure.receiver.SignalReceiver;
import com.veltazo.secure.service.AppService;
import com.veltazo.secure.view.VpnStatusView;
import com.veltazo.secure.view.dialog.AuthDialog;
import com.veltazo.secure.view.dialog.DisconnectDialog;
import com.veltazo.secure.view.dialog.LoadingDialog;
import com.veltazo.secure.view.dialog.RateUsDialog;
import com.veltazo.secure.view.dialog.UpdateDialog;
import com.veltazo.secure.view.ad.DisconnectNativeAd;
import com.veltazo.secure.vpn.listener.VpnListener;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;
import com.veltazo.secure.vpn.model.VpnServer;

import java.io.File;
import java.util.Locale;

/**
 * Main screen activity. It is also the click listener for every drawer menu row and for the
 * country icon, and onClick tells them apart by comparing view identity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout settingMenu, rateMenu, feedMenu, shareMenu, faqMenu;
    private RelativeLayout vpnSettingMenu;
    private ImageView countryIcon;
    private View topDivider;

    private VpnStatusView statusView;
    private UpdateDialog updateDialog;
    private ActionReceiver receiver;
    /**
     * Wall-clock time of the last onPause taken while the rate dialog was visible. A value of 0
     * means there was no such pause, and onResume then never credits a rating.
     */
    private long pauseTime = 0;

    /**
     * Counts connection failures that happened while a server-list refresh was due.
     * onVpnDisconnected reports the count and resets it to 0.
     */
    private int failCountOnline = 0;
    /**
     * Counts connection failures that happened when no refresh was due, which is the retry-arrow
     * path. onVpnDisconnected reports the count and resets it to 0.
     */
    private int failCountOffline = 0;

    private LoadingDialog loadingDialog;
    private Dialog confirmDialog;
    private Dialog disconnectDialog;

    private MaterialIntroView introView;

    private SplashFragment splashFragment;
    private FrameLayout splashLayout;
    /**
     * Set in onCreate when the splash is shown, and cleared by onPause or hideSplash. While it is
     * true, onResume, onReady and checkUpdateInBackground skip their status refresh and the update
     * check.
     */
    private boolean splashShowing = false;
    /**
     * Set by startListener when the chosen star equals the configured go-to-play value. onResume
     * reads it once while the rate dialog is showing and then clears it.
     */
    public boolean isGoToPlay = false;
    /**
     * Cached screen coordinates of the country icon's centre. A value of 0 or below means not yet
     * measured, so the getters below measure again.
     */
    private float iconCenterX = 0;
    private float iconCenterY = 0;
    /**
     * True while disconnectVpnIfConnected is tearing down a connection that will be
     * re-established. reconnectVpn or a failed disconnect clears it. While it is true, onResume
     * leaves the idle area and the connection views alone.
     */
    private boolean reconnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initVpn();

        // The splash decision is read from AppManager's enabled flag here, before onStart clears
        // that flag.
        if (AppManager.isEnabled()) {
            splashShowing = true;
            showSplash();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The listener added here is the one removed in onDestroy. Every VPN callback to this
        // screen arrives through it.
        vpnManager = VpnManager.peekInstance();
        vpnManager.addListener(vpnListener);

        // If starting AppService throws a SecurityException, it is only logged and the screen
        // carries on without the service.
        try {
            startService(new Intent(context, AppService.class));
        } catch (SecurityException e) {
            Log.printException(e);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer toggle gets a white arrow drawable. syncState then sets the icon to match
        // whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        DrawerArrowDrawable arrowDrawable = new DrawerArrowDrawable(context);
        arrowDrawable.setColor(ContextCompat.getColor(context, R.color.color_white));
        toggle.setDrawerArrowDrawable(arrowDrawable);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        statusView = findViewById(R.id.vpn_status_view);
        settingMenu = findViewById(R.id.menu_setting);
        rateMenu = findViewById(R.id.menu_rate);
        feedMenu = findViewById(R.id.menu_feed);
        shareMenu = findViewById(R.id.menu_share);
        faqMenu = findViewById(R.id.menu_faq);
        vpnSettingMenu = findViewById(R.id.menu_vpn_setting);
        countryIcon = findViewById(R.id.icon_country);
        topDivider = findViewById(R.id.top_divider);
        setClickListeners(this, settingMenu, rateMenu, feedMenu, shareMenu, faqMenu, vpnSettingMenu, countryIcon);

        updateCountryFlag();

        // The receiver is created at most once per instance, and onDestroy unregisters it and sets
        // it to null.
        if (receiver == null) {
            receiver = new ActionReceiver();
        }
        // Two actions are listened for. One is the update-check result, whose action string is
        // CheckUpdateThread's class name. The other is the operation broadcast that ActionReceiver
        // handles.
        IntentFilter intent = new IntentFilter();
        intent.addAction(CheckUpdateThread.class.getName());
        intent.addAction("handler_operation_on_mainactivity");
        // In-app only: another app's broadcast of these actions does not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intent);


        // refresh rate info after an app update
        if (SecureStore.isAppUpdated(context)) {
            new RateManager(context).updateVersionInfo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing the flag once the activity starts means the splash check in onCreate sees it as
        // true only for the first creation after something enables it.
        if (AppManager.isEnabled()) {
            AppManager.setEnabled(false);
        }
        // Each lifecycle callback fetches statusView again if the field is null, so the timer and
        // animator calls that follow never act on a null field.
        if (statusView == null) {
            statusView = findViewById(R.id.vpn_status_view);
        }
        // The timer resumed here is stopped in onStop, so it runs only while the screen is
        // started.
        statusView.resumeTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (statusView == null) {
            statusView = findViewById(R.id.vpn_status_view);
        }

        // During the splash, both the server refresh check and the idle-area refresh are skipped.
        // The idle area is also left alone during a reconnect so the reconnect's own view updates
        // are not overwritten.
        if (!splashShowing) {
            SecureHelper.startServerRefreshIfDue(context, false);
            if (!reconnecting) {
                statusView.refreshIdleArea(false);
            }
        }

        // When connected, vpnState is compared with the manager's status. If they differ, setting
        // CONNECTED again lets the views catch up. If they match, only the connection views are
        // refreshed, and not while reconnecting.
        if (vpnManager.isConnected()) {
            if (vpnManager.getStatus() != vpnState) {
                vpnManager.setStatus(VpnStatus.CONNECTED);
            } else {
                if (!reconnecting) {
                    statusView.updateConnectionViews();
                }
            }
        }
        statusView.resumeAnimators();

        // count the rating as done if the user stayed away long enough
        if (rateUsDialogShowing()) {
            // Crediting needs the 5-star go-to-play choice and a pause recorded while the dialog
            // was up. The time away is measured from pauseTime to now, in whole seconds.
            if (isGoToPlay && pauseTime > 0) {
                RateInfo rateInfo = getRateManager().getRateInfo();
                // When the ad config has no trigger times, the threshold defaults to 10 seconds.
                int rate_us_succ = AdConfigManager.getInstance().getTriggerTime() == null ? 10
                        : AdConfigManager.getInstance().getTriggerTime().getRate_us_succ();
                // Integer division truncates the elapsed time. For example, 10999 ms gives 10,
                // which is not greater than 10, so no rating is credited; 11000 ms gives 11, which
                // is.
                if ((System.currentTimeMillis() - pauseTime) / 1000 > rate_us_succ) {
                    rateInfo.had_rate = true;
                    rateInfo.rate_date = System.currentTimeMillis();
                    getRateManager().saveRateInfo(rateInfo);
                }
            }
            // Whenever the dialog was showing, it is dismissed and the flag is cleared, whether or
            // not the rating was credited.
            isGoToPlay = false;
            DialogHelper.dismissIfSafe(context, startDialog);
        }

        // setScanned(false) here pairs with setScanned(true) in onDestroy.
        AppManager.peekInstance().setScanned(false);

        if (SecureHelper.shouldShowUpgradePrompt(getApplicationContext())) {
            AdManager.showAd(context, "vpn_conn_succ");
        }

        // show rate us menu if enabled in the ad config
        if (AdConfigManager.getInstance().isShowRateUs()) {
            // The rate menu row follows the ad config on every resume, so a config change shows up
            // the next time the screen returns.
            ViewUtil.showView(rateMenu);
        } else {
            ViewUtil.hideView(rateMenu);
        }

        DialogHelper.dismissIfSafe(context, loadingDialog);

        // The VPN setting row and its divider are shown only on API 21 and above.
        if (AppUtil.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            ViewUtil.showView(vpnSettingMenu);
            ViewUtil.showView(topDivider);
        } else {
            ViewUtil.hideView(vpnSettingMenu);
            ViewUtil.hideView(topDivider);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends splash mode. The next onResume therefore runs its normal refresh even if
        // hideSplash was never called.
        splashShowing = false;

        if (statusView == null) {
            statusView = findViewById(R.id.vpn_status_view);
        }
        statusView.stopAnimators();

        // The pause time is recorded only while the rate dialog is visible, and it is the value
        // onResume uses to measure the time away.
        if (rateUsDialogShowing()) {
            pauseTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (statusView == null) {
            statusView = findViewById(R.id.vpn_status_view);
        }
        statusView.stopTimer();
    }

    @Override
    protected void onDestroy() {
        // Unregistering is wrapped so that a failure cannot stop the rest of the teardown. The
        // field is set to null either way.
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Throwable e) {
            }
            receiver = null;
        }
        AppManager.peekInstance().setScanned(true);
        dismissUpdateDialog();
        // Removing the listener stops VpnManager from calling into this activity's views after it
        // is destroyed.
        vpnManager.removeListener(vpnListener);
        super.onDestroy();
    }

    @Override
    public void onReady() {
        super.onReady();

        AnalyticsEvents.reportAppStart(context);

        // When the splash is up, these two steps are skipped here and run later from hideSplash.
        if (!splashShowing) {
            showStatusView();
            checkUpdateInBackground();
        }

        // The referrer file and the fallback task are handled only once registration info exists.
        if (SecureStore.getRegisterInfo(context) != null) {
            readReferrer();
            SecureHelper.startThunderFallbackTask(context.getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every options item without acting on it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 19 is the VPN permission prompt started by startVpnRequest. RESULT_OK means
        // permission was granted, so the connection starts.
        if (requestCode == 19 && resultCode == RESULT_OK) {
            vpnManager.connect();
        } else if (requestCode == 18 && resultCode == RESULT_OK) {
            statusView.hideArrows();
            if (!disconnectVpnIfConnected()) {
                reconnectVpn();
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            statusView.hideArrows();
            disconnectVpnIfConnected();
        } else {
            // Results with other codes, or that were not RESULT_OK, fall through to the base
            // class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == settingMenu) {
            startActivity(new Intent(context, SettingActivity.class));

        } else if (v == rateMenu) {
            // The rate dialog opens with 1 as its initial star value.
            int star = 1;
            showStartDialog(star);

        } else if (v == shareMenu) {
            startActivity(new Intent(context, ShareActivity.class));

        } else if (v == feedMenu) {
            startActivity(new Intent(context, FeedBackActivity.class));

        } else if (v == faqMenu) {
            startActivity(new Intent(context, FaqActivity.class));

        } else if (v == vpnSettingMenu) {
            SecureStore.setTapMenuIcon(context, true);
            startActivityForResult(new Intent(context, AppListActivity.class), 1001);
            AnalyticsEvents.reportVpnSettingOpen(context);

        } else if (v == countryIcon) {
            openServicesPage();
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }

    public void showServerGuide() {
        View targetView = findViewById(R.id.server_mask);
        if (targetView != null) {
            // The flags follow createIntroView's order: no skip-touch, perform click, dot view on,
            // not restorable, dismiss text on, info on, circle off. The tag is passed as the
            // library usage id. The result is kept in introView so handleBack can dismiss it.
            introView = createIntroView(targetView, R.string.tip_guide_server, false, true, true, false, true, true, false,
                    FocusGravity.CENTER, Focus.MINIMUM, ShapeType.CIRCLE, "server_guide_view");
        }
    }

    public void showSettingGuide() {
        View targetView = findViewById(R.id.menu_mask);
        if (targetView != null) {
            // Uses the same settings as the server guide, except that info is disabled and the
            // circle is enabled. The result is also stored in introView.
            introView = createIntroView(targetView, R.string.tip_guide_vpn_setting, false, true, true, false, true, false, true,
                    FocusGravity.CENTER, Focus.MINIMUM, ShapeType.CIRCLE, "setting_guide_view");
        }
    }

    public void showInviteDialog() {
        // Returns early for a destroyed activity, so no dialog is built for a dead window.
        if (isActivityDestroyed()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_invite);
        builder.setPositiveButton(R.string.op_share_to_friend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsEvents.sendEvent(context, "active_invitation_220", null);
                // The share button logs the invitation event first and then opens the share flow.
                ShareHelper.shareText(context, "share", "share_conn", R.string.menu_left_label_share);
            }
        });
        builder.setNegativeButton(R.string.op_later, null);

        Dialog dialog = builder.create();
        // On API 19 and below, the title feature is removed before the dialog is shown;
        // requestWindowFeature has to be called before the dialog's content is set up.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        DialogHelper.showIfSafe(context, dialog);
    }


    /**
     * Clears reconnecting first so later resumes refresh the views again, then asks the manager to
     * connect after a 100 ms delay on the handler. The method is synchronized on the activity.
     */
    public synchronized void reconnectVpn() {
        reconnecting = false;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vpnManager.connect();
            }
        }, 100);
    }

    /**
     * Returns true when a teardown was started. It sets reconnecting and schedules a status-view
     * reset for 400 ms later, which runs only if still connected and the activity is alive, then
     * asks the manager to disconnect. On success the status becomes IDLE and reconnectVpn follows
     * 240 ms later; on error only reconnecting is cleared. When not connected it changes nothing
     * and returns false, leaving the next step to the caller.
     */
    private boolean disconnectVpnIfConnected() {
        if (vpnManager.isConnected()) {
            reconnecting = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vpnManager.isConnected() && !isActivityDestroyed()) {
                        statusView.resetToIdleView();
                    }
                }
            }, 400);

            vpnManager.syncDisconnVpn(new BaseTask.OnTaskListener() {

                @Override
                public void onPrepare() {
                }

                @Override
                public void onSuccess(Object o) {
                    vpnManager.setStatus(VpnStatus.IDLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reconnectVpn();
                        }
                    }, 240);
                }

                @Override
                public void onError() {
                    reconnecting = false;
                }
            });
            return true;
        }
        return false;
    }

    public void updateCountryFlag() {
        VpnServer server = vpnManager.getCurrentServer();
        if (server != null) {
            Resources res = context.getResources();
            // The drawable name is built from the server's country code, lowercased with Locale.US
            // so that the device locale cannot change letter case. For example, "US" looks up
            // "flag_us" in this package.
            int id = res.getIdentifier("flag_" + server.server.getCountry().toLowerCase(Locale.US), "drawable", context.getPackageName());
            setCountryIcon(id);
        }
    }

    public void setCountryIcon(@DrawableRes int iconId) {
        // getIdentifier returns 0 when no drawable matches, so a country without a flag shows the
        // fast-servers icon instead.
        if (iconId == 0) {
            iconId = R.drawable.icon_fast_servers;
        }
        countryIcon.setImageResource(iconId);
    }

    private VpnManager vpnManager;
    /**
     * The last state delivered to onVpnStateChanged. onResume compares it with the manager's
     * current status.
     */
    private VpnStatus vpnState;
    private VpnListener vpnListener = new VpnListener() {

        @Override
        public void onReady() {
        }

        @Override
        public void setStatusEnabled(boolean enabled) {
            statusView.setButtonEnabled(enabled);
        }

        @Override
        public void onConnectClick() {
            try {
                // The "thunder_install" key is checked and marked by this call. Only that first
                // connect, and only when a prepare intent exists, shows the AuthDialog, whose
                // dismissal then starts the request. Every later click goes straight to
                // startVpnRequest. A NullPointerException anywhere here is treated as the system
                // lacking VPN support.
                if (SecureStore.checkAndMarkFirstRun(context, "thunder_install")) {
                    if (vpnManager.getPrepareIntent() != null) {
                        showVpnPermissionDialog();
                    } else {
                        startVpnRequest();
                    }
                } else {
                    startVpnRequest();
                }
            } catch (NullPointerException e) {
                showToast(R.string.no_vpn_support_system, true);
            }
        }

        @Override
        public void onServicesInvalid() {
            Toast.makeText(context, R.string.label_services_invalid, Toast.LENGTH_LONG).show();
            // Invalid services are reported with a long toast plus the refresh arrow, pointing the
            // user to a fresh server list.
            statusView.showRefreshArrow();
        }

        @Override
        public void onVpnStateChanged(VpnStatus state) {
            vpnState = state;
            // During a quick connect, the CONNECTING state does not refresh the status view. Every
            // other state, and CONNECTING outside quick connect, does.
            if (!vpnManager.isQuickConnect() || state != VpnStatus.CONNECTING) {
                statusView.refreshStatus(false);
            }

            if (state == VpnStatus.CONNECTING) {
                // Server picking is blocked and dimmed to half alpha while connecting. Any other
                // state restores it.
                ViewUtil.disableView(countryIcon);
                countryIcon.setAlpha(0.5f);
            } else {
                ViewUtil.enableView(countryIcon);
                countryIcon.setAlpha(1f);

                if (state == VpnStatus.FAIL) {
                    // A failure counts as online when a server-list refresh is due, which shows
                    // the refresh arrow. Otherwise it counts as offline and shows the retry arrow.
                    // Both counters are reported and reset in onVpnDisconnected.
                    if (SecureHelper.isServerListRefreshDue(context)) {
                        failCountOnline++;
                        statusView.showRefreshArrow();
                    } else {
                        failCountOffline++;
                        statusView.showRetryArrow();
                    }
                }
            }
        }

        @Override
        public void onDisconnect() {
            // Reports the connect-start event with quick-connect eligibility. It then drops every
            // pending message and runnable on the handler, including any delayed reset or
            // reconnect posted by disconnectVpnIfConnected or reconnectVpn.
            AnalyticsEvents.reportVpnConnectStart(context, vpnManager.isQuickConnectEligible());
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onShowConfirm() {
            // The confirm dialog is built once and reused. Its OK button resets the dash value,
            // sets the status to IDLE and redraws the idle area.
            if (confirmDialog == null) {
                confirmDialog = new DisconnectDialog(context);
                DisconnectNativeAd ad = new DisconnectNativeAd(context);
                ad.readBundle();
                ad.setOnBtnClickListener(new DisconnectNativeAd.OnBtnClickListener() {
                    @Override
                    public void onOkClick() {
                        DialogHelper.dismissIfSafe(context, confirmDialog);
                        statusView.resetDashValue();
                        vpnManager.setStatus(VpnStatus.IDLE);
                        statusView.refreshIdleArea(false);
                    }

                    @Override
                    public void onCancelClick() {
                        DialogHelper.dismissIfSafe(context, confirmDialog);
                    }
                });
                ((DisconnectDialog) confirmDialog).setContent(ad);
            }
            DialogHelper.showIfSafe(context, confirmDialog);
        }

        @Override
        public void onVpnDisconnected(VpnServer disconnectServer) {
            // Reports the session with its duration, attempt count and eligibility. It then
            // reports and clears each non-zero failure counter, switches retry off once its count
            // has been reported, and finally requests the disconnect ad.
            AnalyticsEvents.reportVpnConnectSuccess(context, vpnManager.getConnectDuration(), vpnManager.getAttemptCount(), vpnManager.isQuickConnectEligible());

            if (failCountOnline > 0) {
                AnalyticsEvents.reportServerRefresh(context, failCountOnline);
                failCountOnline = 0;
            }

            if (vpnManager.getRetryCount() > 0) {
                AnalyticsEvents.reportServerRefreshResult(context, vpnManager.getRetryCount());
                vpnManager.setRetryEnabled(false);
            }

            if (failCountOffline > 0) {
                AnalyticsEvents.reportConnectRetry(context, failCountOffline);
                failCountOffline = 0;
            }

            AdManager.showAd(context, "vpn_disconnect");
        }

        @Override
        public void onConnectRecorded() {
            // Stores the current server and the current time through SecureStore, passing false as
            // the last argument.
            SecureStore.recordConnectResult(context, vpnManager.getCurrentServer(), System.currentTimeMillis(), false);
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onServerChanged(VpnServer newServer) {
        }

        @Override
        public void onServerSelected(VpnServer server) {
            updateCountryFlag();
        }

        @Override
        public void onProgressDurationChange(boolean isConnectedFromTile) {
            // Connections started from the tile get a progress duration of 1000; all others get 30
            // * 1000 = 30000.
            int progress = isConnectedFromTile ? 1000 : 30 * 1000;
            statusView.setProgressDuration(progress);
        }

        @Override
        public void onP2pWarning() {
            // In auto mode the flag goes back to the fast-servers icon before the warning appears.
            if (vpnManager.getMode() == VpnManager.MODE_AUTO) {
                countryIcon.setImageResource(R.drawable.icon_fast_servers);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tip_tips);
            builder.setMessage(R.string.tip_p2p_waring);
            builder.setPositiveButton(R.string.tip_about_dmca, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The positive button opens a web page through ACTION_VIEW. Any exception,
                        // such as having no app to handle the intent, is printed and the dialog
                        // simply closes.
                        String url = "https://en.wikipedia.org/wiki/Digital_Millennium_Copyright_Act";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.label_ok, null);

            AlertDialog alertDialog = builder.create();
            DialogHelper.showIfSafe(context, alertDialog);
            // The button fetched here is the positive one, read after showIfSafe. getButton
            // returns null until the dialog's views exist, so the null check covers a dialog that
            // showIfSafe did not show.
            Button negBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (negBtn != null) {
                negBtn.setAllCaps(false);
            }
        }

        @Override
        public void onDisconnectAd() {
            // The previous disconnect dialog is dismissed and dropped, so each call builds a new
            // one.
            DialogHelper.dismissIfSafe(context, disconnectDialog);
            disconnectDialog = null;
            AdHelper adHelper = getAdHelper();
            try {
                final BaseNativeAd nativeAd = adHelper.getNativeAd("vpn_disconnect");
                // A native ad is used only if one is loaded and within its show limit. The show is
                // recorded before the dialog is built.
                if (nativeAd != null && nativeAd.checkShowLimit(context, nativeAd)) {
                    nativeAd.recordShow(context, nativeAd);

                    disconnectDialog = new DisconnectDialog(context);
                    DisconnectNativeAd ad = null;
                    // An AdMob ad is inflated into a content ad view, and the DisconnectNativeAd
                    // is found inside that view. The whole ad view becomes the dialog content.
                    // Other ads are bound into a standalone DisconnectNativeAd.
                    if (nativeAd instanceof AdmobNativeAd) {
                        NativeContentAdView adView = (NativeContentAdView) View.inflate(context, R.layout.dialog_admob_native_content, null);
                        ad = adView.findViewById(R.id.native_ad_view);
                        getAdHelper().setupContentAdViews(adView, nativeAd);
                        nativeAd.registerView(adView);
                        ((DisconnectDialog) disconnectDialog).setContent(adView);
                    } else {
                        ad = new DisconnectNativeAd(context);
                        getAdHelper().bindDisconnectAd(ad, nativeAd);
                        ((DisconnectDialog) disconnectDialog).setContent(ad);
                    }

                    ad.setBundle(getAdHelper().buildAdBundle(nativeAd));
                    ad.addAdChoices(nativeAd.getAdChoicesView());
                    ad.setOnBtnClickListener(disconnectListener);

                    // The native ad's view is unregistered when the dialog goes away, however it
                    // is dismissed.
                    disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            nativeAd.unregisterView();
                        }
                    });
                } else {
                    AnalyticsEvents.reportAdNotShown(context, "vpn_disconnect");
                }
            } catch (Exception e) {
                e.printStackTrace();
                disconnectDialog = null;
            }

            // Fallback with no ad: a plain DisconnectNativeAd filled from readBundle, sharing the
            // same button listener.
            if (disconnectDialog == null) {
                disconnectDialog = new DisconnectDialog(context);
                DisconnectNativeAd ad = new DisconnectNativeAd(context);
                ad.readBundle();
                ad.setOnBtnClickListener(disconnectListener);
                ((DisconnectDialog) disconnectDialog).setContent(ad);
            }
            DialogHelper.showIfSafe(context, disconnectDialog);
        }
    };

    private DisconnectNativeAd.OnBtnClickListener disconnectListener = new DisconnectNativeAd.OnBtnClickListener() {

        @Override
        public void onOkClick() {
            DialogHelper.dismissIfSafe(context, disconnectDialog);

            // The first two entries of the signal stats are added together as the traffic figure.
            // If the array is missing or has fewer than two entries, traffic is 0.
            long[] state = SignalHelper.getInstance().getStat();
            long connectTime = SecureStore.getConnectedTime(context);
            if (connectTime > 0) {
                // Elapsed time is measured in whole seconds since the stored connect time. For
                // example, 90500 ms gives 90. A result of 0 skips both reports.
                int duration = (int) ((System.currentTimeMillis() - connectTime) / 1000);
                if (duration > 0) {
                    long traffic = 0;
                    if (state != null && state.length >= 2) {
                        traffic = state[0] + state[1];
                    }
                    AnalyticsEvents.reportVpnConnectEnd(context, duration, traffic);

                    // A second report uses the manager's own byte count, and is sent only when
                    // that count is positive.
                    traffic = vpnManager.getTrafficBytes();
                    if (traffic > 0) {
                        AnalyticsEvents.reportVpnConnectEnd3(context, duration, traffic);
                    }
                }
            }

            // The progress animation is cancelled, the VPN is disconnected, and the idle area is
            // redrawn at the end.
            statusView.cancelProgressAnimation(null);
            vpnManager.disconnect();

            // The VPN notification is cancelled only while the net-speed notification flag is
            // unset. Errors from cancelling are ignored.
            if (!SecureStore.isNetSpeedNotificationShown(context)) {
                try {
                    VpnNotification.getInstance().cancelNotification();
                } catch (Throwable e) {
                }
            }
            statusView.refreshIdleArea(false);
        }

        @Override
        public void onCancelClick() {
            DialogHelper.dismissIfSafe(context, disconnectDialog);
        }
    };

    private void startVpnRequest() {
        try {
            // Request code 19 ties the result to the connect branch of onActivityResult. If the
            // launch fails, the user sees the no-support toast and the status returns to IDLE.
            startActivityForResult(vpnManager.getPrepareIntent(), 19);
        } catch (Exception e) {
            showToast(R.string.no_vpn_support_system, true);
            vpnManager.setStatus(VpnStatus.IDLE);
        }
    }

    /**
     * -------------------------------RateUs-----------------------
     */
    private RateUsDialog startDialog;
    /**
     * Created lazily by getRateManager. Use that method rather than reading this field, which
     * stays null until first use.
     */
    private RateManager rateManager;

    public RateManager getRateManager() {
        if (rateManager == null) {
            rateManager = new RateManager(context);
        }
        return rateManager;
    }

    public boolean rateUsDialogShowing() {
        // True only while a rate dialog exists and is on screen. onPause and onResume use it to
        // decide whether to time the user's absence.
        return startDialog != null && startDialog.isShowing();
    }

    public void showStartDialog(int star) {
        // Any earlier dialog is dismissed before it is replaced, so at most one rate dialog is
        // live.
        if (startDialog != null) {
            DialogHelper.dismissIfSafe(context, startDialog);
        }

        startDialog = new RateUsDialog(context, star);
        startDialog.setStartClickListener(startListener);
        DialogHelper.showIfSafe(context, startDialog);

        AnalyticsEvents.reportRatingShow(context, star);
    }

    private RateUsDialog.StartListener startListener = new RateUsDialog.StartListener() {
        @Override
        public void onStartClick(int star, int mode) {

            // The go-to-play star defaults to 5 when the ad config has no trigger times. For
            // example, with the default, star 5 sets isGoToPlay and star 4 clears it.
            int go_to_play = 5;
            if (AdConfigManager.getInstance().getTriggerTime() == null) {
                go_to_play = 5;
            } else {
                go_to_play = AdConfigManager.getInstance().getTriggerTime().getGo_to_play();
            }
            isGoToPlay = star == go_to_play;
            getRateManager().saveRateStar(star);
            AnalyticsEvents.reportRatingClick(context, mode, star);
        }
    };


    /**
     * -----------------------------Auth-----------------------------------
     */
    private void showVpnPermissionDialog() {
        // However the AuthDialog is dismissed, the system VPN permission request follows.
        AuthDialog authDialog = new AuthDialog(context);
        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startVpnRequest();
            }
        });
        DialogHelper.showIfSafe(context, authDialog);
    }

    /**
     * ----------------------------------update check-----------------------------------------
     */
    private void checkUpdateInBackground() {

        // The update thread starts only when all of these hold: the splash is gone, registration
        // info exists, the update switch has not been shown, and no check has run today. Its
        // result comes back through ActionReceiver.
        if (!splashShowing) {
            boolean hasUpdate = SecureStore.isUpdateSwitchShown(context);

            if (SecureStore.getRegisterInfo(context) != null) {
                if (!hasUpdate && !SecureStore.isUpdateCheckedToday(context)) {
                    new CheckUpdateThread(context).start();
                }
            }
        }
    }

    private void showUpdateDialog(CheckUpdateResponse resp) {
        if (isActivityDestroyed()) {
            return;
        }

        // A forced update is offered only when the update switch has not been shown and the
        // installed version code is below the response minimum. For example, installed 120 with
        // minimum 125 shows the dialog; installed 125 does not.
        if (!SecureStore.isUpdateSwitchShown(context) && AppUtil.getIntVersionCode(context) < resp.getApp_ver_min()) {
            if (updateDialog == null) {
                // The dialog is built once and reused, so repeated broadcasts only refresh its
                // description.
                updateDialog = new UpdateDialog(context, 1);
            }

            updateDialog.showUpdateDesc(resp);
            updateDialog.show();
        }
    }

    private void dismissUpdateDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving after the activity is destroyed are dropped before any dialog
            // work starts.
            if (isActivityDestroyed()) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.equals(action, CheckUpdateThread.class.getName())) {
                String json = intent.getStringExtra("updates");
                CheckUpdateResponse resp = null;
                // A missing or empty "updates" extra, or JSON that does not convert, leaves resp
                // null, and then nothing is shown.
                if (!TextUtils.isEmpty(json)) {
                    resp = GsonUtil.toModel(json, CheckUpdateResponse.class);
                }
                if (resp != null) {
                    showUpdateDialog(resp);
                }
            } else if (TextUtils.equals(action, "handler_operation_on_mainactivity")) {
                // The operation defaults to -1 when absent. Only operation 1, which dismisses the
                // update dialog, has an effect.
                int operation = intent.getIntExtra("operation", -1);
                if (operation == 1) {
                    dismissUpdateDialog();
                }
            }
        }
    }

    public void readReferrer() {
        // The referrer is read from a cache file, and only if that file exists. Read or handling
        // errors are printed and ignored.
        String filePath = SecureHelper.getCacheFilePath(context, "referrer");
        File file = new File(filePath);
        if (file.exists()) {
            try {
                String referrer = SignalUtil.readFile(filePath);
                SignalReceiver.handleReferrer(context, referrer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showSplash() {
        if (splashLayout == null) {
            splashLayout = findViewById(R.id.splash_layout);
        }
        ViewUtil.showView(splashLayout);

        // The splash fragment is added only once. commitAllowingStateLoss avoids the
        // IllegalStateException thrown after the state has been saved. Later calls refresh the
        // existing fragment.
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.splash_layout, splashFragment)
                    .commitAllowingStateLoss();
        } else {
            splashFragment.refresh();
        }
    }

    public void hideSplash() {
        // Ends splash mode and runs the two steps that onReady skipped while the splash was up.
        splashShowing = false;

        if (splashLayout == null) {
            splashLayout = findViewById(R.id.splash_layout);
        }
        ViewUtil.hideView(splashLayout);

        showStatusView();
        checkUpdateInBackground();
    }

    private void showStatusView() {
        if (statusView == null) {
            statusView = findViewById(R.id.vpn_status_view);
        }

        // Fades the progress in and refreshes the idle area with true, unlike the false passed
        // elsewhere.
        statusView.fadeInProgress();
        statusView.refreshIdleArea(true);
    }

    public float getIconCenterX() {
        // The centre is measured from the icon's visible rectangle and cached. A result of 0 or
        // below counts as not yet measured and is measured again on the next call.
        if (countryIcon != null && iconCenterX <= 0) {
            Rect location = new Rect();
            countryIcon.getGlobalVisibleRect(location);
            iconCenterX = location.centerX();
        }
        return iconCenterX;
    }

    public float getIconCenterY() {
        if (countryIcon != null && iconCenterY <= 0) {
            Rect location = new Rect();
            countryIcon.getGlobalVisibleRect(location);
            iconCenterY = location.centerY();
        }
        return iconCenterY;
    }

    private MaterialIntroView createIntroView(View targetView, @StringRes int contentId, boolean skipTouch, boolean performClick, boolean isDotViewEnable, boolean isRestorable,
                                              boolean isDismissTextViewEnable, boolean isInfoEnable, boolean isCircle,
                                              FocusGravity focusGravity, Focus focusType, ShapeType shapeType, String guideTag) {
        // Returns null when the builder throws. introView can therefore be null, which handleBack
        // checks.
        MaterialIntroView materialIntroView = null;
        try {
            materialIntroView = new MaterialIntroView.Builder(this)
                    .setSkipTouch(skipTouch)
                    .performClick(performClick)
                    .enableInfo(isInfoEnable)
                    .setCircle(isCircle)
                    .setFocusGravity(focusGravity)
                    .setFocusType(focusType)
                    .setDelayMillis(100)
                    .enableDotView(isDotViewEnable)
                    .setRestorable(isRestorable)
                    .enableDismissText(isDismissTextViewEnable)
                    .setInfoText(getString(contentId))
                    .setShape(shapeType)
                    .setTarget(targetView)
                    .setUsageId(guideTag)
                    .show();
        } catch (Exception e) {
            Log.printException(e);
        }
        return materialIntroView;
    }

    private void handleBack() {
        //hide guide
        if (introView != null && introView.getVisibility() == View.VISIBLE) {
            try {
                introView.dismiss();
            } catch (Throwable e) {
                Log.printException(e);
            }
            return;
        }

        // ignore back while the splash page is visible
        if (splashFragment != null && splashFragment.isVisible()) {
            return;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With no guide or splash showing, back closes an open drawer. Otherwise it moves the task
        // to the background instead of finishing the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            moveTaskToBack(true);
        }
    }

    public void openServicesPage() {
        // Ignored while connecting, which matches the disabled country icon in that state. The
        // result comes back as request 18.
        if (vpnManager.isConnecting()) {
            return;
        }

        SecureStore.setTapServerIcon(context, true);
        statusView.hideRefreshArrow();
        startActivityForResult(new Intent(context, ServicesActivity.class), 18);
    }
}
