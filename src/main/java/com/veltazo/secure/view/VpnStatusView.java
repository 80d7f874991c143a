/*
 * Shows the VPN connection state on the main screen: a dashed circular progress ring, a connect
 * button, connected-time and ping readouts, the chosen area name and two bouncing hint arrows.
 * refreshStatus is the central entry point. It reads VpnManager's status, drives the ring through
 * the show and reset methods, and then updateConnectButton and updateConnectionViews set the
 * button and the readouts. While connected, a java.util.Timer ticks every second and posts to
 * timerHandler, which redraws the elapsed time from SecureStore. After a connect animation, posts
 * on mainHandler chain into guides, a share dialog, an ad or a rating prompt, all opened through
 * the hosting MainActivity.
 */
package com.veltazo.secure.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.listener.AdListener2;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.libprogress.DashedCircularProgress;
import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.helper.RateManager;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.helper.ShareHelper;
import com.veltazo.secure.util.ad.AdHelper;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.touch.AnimationListener2;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VpnStatusView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = VpnStatusView.class.getSimpleName();
    private RelativeLayout circleLayout;
    private DashedCircularProgress dashProgress;
    private TextView connectTimeView;
    private TextView descriptionView;
    private LinearLayout pingDelayLayout;
    private TextView pingDelayView;
    private TextView pingDelayUnitView;
    private TextView areaNameView;

    private Button connectButton;
    private View retryArrow, refreshArrow;
    private ObjectAnimator retryAnimator, refreshAnimator;

    /**
     * Cast to MainActivity in several methods, so the view has to live inside a MainActivity or
     * those calls throw ClassCastException.
     */
    private Context context;
    private VpnManager vpnManager;
    /**
     * Both helpers are created on first use, by getAdHelper and onConnectSuccess, and then kept
     * for later connects.
     */
    private AdHelper adHelper;
    private RateManager rateManager;

    public VpnStatusView(@NonNull Context context) {
        this(context, null);

    }

    public VpnStatusView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context, attributeSet);
    }

    /**
     * Only startTimer and stopTimer2 touch these. timerRunning lets startTimer skip rescheduling
     * while a timer is already live.
     */
    private Timer timer;
    private boolean timerRunning = false;

    @Override
    public void onClick(View v) {
        // For the connect button, the hint arrows are hidden and the ring's view animation is
        // cleared before MainActivity starts the reconnect.
        if (v == connectButton) {
            hideArrows();
            dashProgress.clearAnimation();
            ((MainActivity) context).reconnectVpn();
        } else if (v == circleLayout) {
            ((MainActivity) context).openServicesPage();
        }
    }

    private void initViews(Context context, AttributeSet attributeSet) {
        // With a null context nothing is inflated and every view field stays null.
        if (context != null) {
            vpnManager = VpnManager.peekInstance();

            this.context = context;

            LayoutInflater.from(context).inflate(R.layout.view_vpn_status, this);
            dashProgress = (DashedCircularProgress) findViewById(R.id.vpn_dash_progress);
            connectTimeView = (TextView) findViewById(R.id.vpn_connect_time);
            descriptionView = (TextView) findViewById(R.id.vpn_descrpte);
            pingDelayLayout = (LinearLayout) findViewById(R.id.vpn_pingdelay_layout);
            pingDelayView = (TextView) findViewById(R.id.vpn_pingdelay);
            pingDelayUnitView = (TextView) findViewById(R.id.vpn_pingdelay_unit);
            connectButton = (Button) findViewById(R.id.vpn_connect);
            areaNameView = (TextView) findViewById(R.id.vpn_area_name);
            circleLayout = (RelativeLayout) findViewById(R.id.bg_circle_layout);

            retryArrow = findViewById(R.id.retry_arrow);
            refreshArrow = findViewById(R.id.refresh_arrow);


            connectButton.setOnClickListener(this);
            circleLayout.setOnClickListener(this);
        }
    }

    /**
     * Does nothing unless VpnManager reports connected, because startTimer checks that itself.
     */
    public void resumeTimer() {
        startTimer();
    }

    public void stopAnimators() {
        stopAnimatorsQuietly();
    }

    public void stopTimer() {
        stopTimer2();
    }

    public void resetStatus() {
        // Puts the ring back to idle with zero progress, shows 00:00:00 with the ping hidden, and
        // stops the elapsed-time timer.
        dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.IDLE);
        dashProgress.setLast(0f);
        resetTimeDisplay();
        stopTimer2();
    }

    public void showConnecting() {
        // Acts as a 30 s watchdog. If no refreshStatus clears mainHandler before then,
        // idleRunnable reports the connect as failed and resets the ring.
        mainHandler.postDelayed(idleRunnable, 30 * 1000);
        dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.PROGRESS);
        dashProgress.setValue(100);
    }

    public void showConnected(boolean muteAd) {
        // Quick connect gets a slightly longer ring animation: 520 ms against 400 ms.
        int duration = vpnManager.isQuickConnect() ? 520 : 400;

        dashProgress.forceRestartAnimaInMillisSecond(duration, new AnimationListener2() {
            @Override
            public void onAnimationFinished(Animator animation) {
                // muteAd skips the whole post-connect chain run by RouteConnectRunnable: guides,
                // share, ad and rating.
                if (!muteAd)
                    mainHandler.post(new RouteConnectRunnable());
            }
        });
        startTimer();
    }

    public void resetText() {
        resetTimeDisplay();
        stopTimer2();
    }

    public void showErrorState() {
        resetOnFail();
    }

    public void resetOnFail() {
        // Disconnects first. The ring's listeners are then dropped before the cancel, so the
        // finish callback added by showConnected is not left attached.
        vpnManager.syncDisconnVpn(null);
        dashProgress.removeAllListener();

        dashProgress.cancelAnimation();
        dashProgress.setLast(0f);
        dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.IDLE);
    }

    public void showNetError() {

    }

    public void refreshStatus(boolean muteConnectedAd) {
        // Drops every pending mainHandler job, including the watchdog from showConnecting and any
        // queued post-connect runnables, so only the status read now drives the view.
        mainHandler.removeCallbacksAndMessages(null);
        connectButton.setEnabled(true);

        VpnStatus status = vpnManager.getStatus();
        Log.d(TAG, " current status:" + status);
        if (status == VpnStatus.IDLE) {
            Log.i(TAG, "switch to idle!");

            // An IDLE status while the service is still connected is shown as connected.
            if (vpnManager.isServiceConnected()) {
                Log.i(TAG, "switch to connected:" + status);
                showConnected(muteConnectedAd);
            } else {
                resetStatus();
            }
        } else if (status == VpnStatus.CONNECTING) {
            Log.i(TAG, "switch to connecting!");
            showConnecting();
        } else if (status == VpnStatus.CONNECTED) {
            Log.i(TAG, "switch to connected!");
            showConnected(muteConnectedAd);
        } else if (status == VpnStatus.ERROR) {
            Log.i(TAG, "switch to error!");
            showErrorState();
        } else if (status == VpnStatus.FAIL) {
            Log.i(TAG, "switch to fail!");
            resetOnFail();
        } else if (status == VpnStatus.DISCONNECT) {
            Log.i(TAG, "switch to disconnect!");
            resetText();
        } else if (status == VpnStatus.NET_ERROR) {
            Log.i(TAG, "switch to net error!");
            showNetError();
        }
        // Runs for every status, including any not matched above.
        updateConnectButton();
    }

    private void updateConnectButton() {
        int textRes;
        int bgRes = R.drawable.btn_connect_connected;

        VpnStatus status = vpnManager.getStatus();
        // The order of checks matters, and isConnected wins over the raw status. Because && binds
        // tighter than ||, the fourth branch matches any IDLE status or a CONNECTED status with no
        // service connection. Statuses left over, such as ERROR and FAIL, show Retry on the
        // default connected background.
        if (vpnManager.isConnected()) {
            textRes = R.string.op_connected;
        } else if (status == VpnStatus.CONNECTING) {
            textRes = R.string.op_connecting;
            bgRes = R.drawable.btn_connect_connecting;
        } else if (status == VpnStatus.DISCONNECT || status == VpnStatus.NET_ERROR) {
            textRes = R.string.op_connect;
            bgRes = R.drawable.btn_connect;
        } else if (status == VpnStatus.IDLE || status == VpnStatus.CONNECTED && !vpnManager.isServiceConnected()) {
            textRes = R.string.op_connect;
            bgRes = R.drawable.btn_connect;
        } else {
            textRes = R.string.op_retry;
        }

        connectButton.setBackgroundDrawable(getResources().getDrawable(bgRes));
        connectButton.setText(textRes);

        // Called last, so when connected its setButtonText sets the same connected label again.
        updateConnectionViews();
    }

    private class TimerTickTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread. The update is handed to timerHandler, which
            // runs it on the thread that constructed this view.
            timerHandler.post(updateTimeRunnable);
        }
    }

    private void startTimer() {
        // Only starts while connected. A timer that exists but is flagged stopped is cancelled and
        // replaced. The first tick comes after 1 s, then one every second.
        if (vpnManager.isConnected() && (timer == null || !timerRunning)) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timerRunning = true;
            timer = new Timer();
            timer.schedule(new TimerTickTask(), 1000, 1000);
        }
    }

    private void stopTimer2() {
        // Clears the flag first, so a later startTimer is allowed to build a new timer.
        timerRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires only when showConnecting's 30 s deadline passes. The ring is reset only if
            // VpnManager still reports not connected after onConnectFailed.
            AnalyticsEvents.reportVpnConnectFail(context, true);
            vpnManager.onConnectFailed();

            if (!vpnManager.isConnected()) {
                dashProgress.cancelAnimation();
                dashProgress.setLast(0f);
                dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.IDLE);
            }
        }
    };

    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateConnectTime();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void updateConnectTime() {
        long timeStart = SecureStore.getConnectedTime(context);
        // A missing or non-positive stored start time is replaced by the current time, so counting
        // starts at zero.
        if (timeStart <= 0) {
            timeStart = System.currentTimeMillis();
            SecureStore.setConnectedTime(context, timeStart);
        }

        long seconds = (System.currentTimeMillis() - timeStart) / 1000;
        // A start time in the future, for example after the device clock moved back, is clamped to
        // zero and the stored start is rewritten.
        if (seconds < 0) {
            seconds = 0;
            SecureStore.setConnectedTime(context, System.currentTimeMillis());
        }

        int day = 0;
        int hour;
        int min;
        int sec;

        // Example: 90061 s gives day 1, hour 1, min 1 and sec 1. Days are folded back into hours
        // below, so the text is 25:01:01, and hours can run past two digits.
        if (seconds >= 86400) {
            day = (int) (seconds / 86400);
            hour = (int) ((seconds - day * 86400) / 3600);
            min = (int) ((seconds - day * 86400 - hour * 3600) / 60);
            sec = (int) ((seconds - day * 86400 - hour * 3600) % 60);
        } else if (seconds < 86400 && seconds >= 3600) {
            hour = (int) (seconds / 3600);
            min = (int) ((seconds - hour * 3600) / 60);
            sec = (int) ((seconds - hour * 3600) % 60);
        } else if (seconds < 3600 && seconds >= 60) {
            min = (int) (seconds / 60);
            hour = 0;
            sec = (int) (seconds % 60);
        } else {
            hour = 0;
            min = 0;
            sec = (int) seconds;
        }

        if (day > 0)
            hour += day * 24;

        // Locale.US keeps ASCII digits whatever the device locale is.
        String hourText = String.format(Locale.US, "%02d", hour);
        String minText = String.format(Locale.US, "%02d", min);
        String secText = String.format(Locale.US, "%02d", sec);

        setConnectTimeText(String.format(Locale.US, "%s:%s:%s", hourText, minText, secText));
    }

    public void stopAnimatorsQuietly() {
        // Only cancels. Arrow visibility is kept, so resumeAnimators can restart whichever arrow
        // is still shown.
        if (retryAnimator != null)
            retryAnimator.cancel();
        if (refreshAnimator != null)
            refreshAnimator.cancel();
    }

    public void resumeAnimators() {
        // The refresh arrow is checked first. When its animator restarts, hiding the retry arrow
        // makes the second check fail, so only one arrow animates.
        if (refreshArrow != null && refreshArrow.getVisibility() == View.VISIBLE) {
            if (refreshAnimator != null) {
                refreshAnimator.start();
                hideRetryArrow();
            }
        }

        if (retryArrow != null && retryArrow.getVisibility() == View.VISIBLE) {
            if (retryAnimator != null) {
                retryAnimator.start();
                hideRefreshArrow();
            }
        }
    }

    public void showRetryArrow() {
        ViewUtil.showView(retryArrow);

        // The animator is built once and reused. It moves the arrow over 1000 ms with the given
        // offsets and reverses forever until cancelled.
        if (retryAnimator == null) {
            float startY = -15;
            float endY = 0;
            float reserveY = 5;

            retryAnimator = SignalAnimUtil.obtainTranslateyAnimator(retryArrow, 1000L, startY, endY, reserveY);

            retryAnimator.setRepeatMode(ValueAnimator.REVERSE);
            retryAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            retryAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }

        // Starting only when not running avoids restarting a bounce already in progress. The other
        // arrow is hidden so at most one shows.
        if (!retryAnimator.isRunning())
            retryAnimator.start();
        hideRefreshArrow();
    }

    public void showRefreshArrow() {
        ViewUtil.showView(refreshArrow);

        // Same lazy, endlessly reversing setup as the retry arrow, but for the refresh arrow.
        if (refreshAnimator == null) {
            float startY = -15;
            float endY = 0;
            float reserveY = 5;

            refreshAnimator = SignalAnimUtil.obtainTranslateyAnimator(refreshArrow, 1000L, startY, endY, reserveY);

            refreshAnimator.setRepeatMode(ValueAnimator.REVERSE);
            refreshAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            refreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }

        // Hiding the retry arrow afterwards keeps the two arrows from showing together.
        if (!refreshAnimator.isRunning())
            refreshAnimator.start();
        hideRetryArrow();
    }

    public void hideRetryArrow() {
        if (retryAnimator != null)
            retryAnimator.cancel();
        ViewUtil.hideView(retryArrow);
    }

    public void hideRefreshArrow() {
        if (refreshAnimator != null)
            refreshAnimator.cancel();
        ViewUtil.hideView(refreshArrow);
    }

    public void hideArrows() {
        hideRetryArrow();
        hideRefreshArrow();
    }

    public void setProgressDuration(int duration) {
        dashProgress.setDuration(duration);
    }

    public void fadeInProgress() {
        // Made visible first, then faded from alpha 0 to 1 over 1.6 s.
        ViewUtil.showView(dashProgress);

        long duration = 1600L;
        SignalAnimUtil.obtainAlphaAnimator(dashProgress, duration, 0, 1).start();
    }

    private void setDashValue(int value) {
        dashProgress.setValue(value);
    }

    public void resetDashValue() {
        setDashValue(0);
    }

    public void updateConnectionViews() {
        // Three layouts. Connected shows the time, description and ping readouts and hides the
        // area. Connecting keeps only the ping layout frame. Any other state hides the readouts
        // but leaves pingDelayLayout and areaNameView as they were.
        if (vpnManager.isConnected()) {
            ViewUtil.showView(connectTimeView);
            ViewUtil.showView(descriptionView);
            ViewUtil.showView(pingDelayLayout);
            ViewUtil.showView(pingDelayView);
            ViewUtil.showView(pingDelayUnitView);
            ViewUtil.hideView(areaNameView);
            setButtonText(R.string.op_connected);

            // Ping is only read once a current server exists. A negative delay hides both the
            // number and its unit.
            if (vpnManager.getCurrentServer() != null) {
                int delay = vpnManager.getPingDelay();
                updatePingDelay(delay);
            }
        } else if (vpnManager.getStatus() == VpnStatus.CONNECTING) {
            ViewUtil.hideView(connectTimeView);
            ViewUtil.hideView(descriptionView);
            ViewUtil.showView(pingDelayLayout);
            ViewUtil.hideView(pingDelayView);
            ViewUtil.hideView(pingDelayUnitView);
            ViewUtil.hideView(areaNameView);
        } else {
            ViewUtil.hideView(connectTimeView);
            ViewUtil.hideView(descriptionView);
            ViewUtil.hideView(pingDelayView);
            ViewUtil.hideView(pingDelayUnitView);
        }
    }

    private void setButtonText(@StringRes int textRes) {
        connectButton.setText(textRes);
    }

    private void updatePingDelay(int delay) {
        if (delay >= 0) {
            ViewUtil.showView(pingDelayView);
            ViewUtil.showView(pingDelayUnitView);
            pingDelayView.setText(String.valueOf(delay));
        } else {
            ViewUtil.hideView(pingDelayView);
            ViewUtil.hideView(pingDelayUnitView);
        }
    }

    private void setConnectTimeText(String timeText) {
        connectTimeView.setText(timeText);
    }

    private void resetTimeDisplay() {
        // Passing -1 takes the hide branch of updatePingDelay.
        updatePingDelay(-1);
        setConnectTimeText("00:00:00");
    }

    private AdHelper getAdHelper() {
        // Created on first use and reused for every later connect.
        if (adHelper == null)
            adHelper = new AdHelper(context);
        return adHelper;
    }

    private void onConnectSuccess() {
        // The connect duration in ms is truncated to whole seconds, so 95800 ms gives 95.
        int durationSec = (int) (vpnManager.getConnectDuration() / 1000);
        if (rateManager == null)
            rateManager = new RateManager(context);
        boolean showRate = rateManager.shouldPromptRate(durationSec);
        // Rating takes precedence. Share is only considered when no rating prompt is due, so at
        // most one of the two dialogs follows.
        boolean showShare = !showRate && ShareHelper.shouldShowShare(context, durationSec);

        if (showShare) {
            SecureStore.recordShareFriendShow(context);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).showInviteDialog();
                }
            });
        } else {
            AdListener2 adListener = new AdListener2() {
                @Override
                public void onAdLoaded(BaseAd baseAd) {
                }

                @Override
                public void onNativeAdLoaded(BaseNativeAd baseNativeAd) {
                }
            };

            // When the ad shows, ConnectAdListener calls afterAdShown once it is closed. Otherwise
            // afterAdShown is called here at once, so a due rating prompt follows either way.
            boolean adShown = getAdHelper().showAd("vpn_conn_succ", adListener, new ConnectAdListener(this, showRate));
            if (!adShown) {
                afterAdShown(showRate);
                AnalyticsEvents.reportAdNotShown(context, "vpn_conn_succ");
            }
        }
    }

    /**
     * Package-private so that ConnectAdListener can call it. The prompt is recorded as shown
     * before the dialog runnable is posted.
     */
    final void afterAdShown(boolean showRate) {
        if (showRate) {
            SecureStore.recordRateUsShow(context);
            mainHandler.post(new DelayedMainRunnable());
        }
    }

    private class RouteConnectRunnable implements Runnable {
        @Override
        public void run() {
            // Only one step runs per connect: the first-connect server guide, else the settings
            // guide when due, else the share, ad and rating flow.
            ConnectInfo connectInfo = SecureStore.getConnectInfo(context);
            boolean isFirstConnect = SecureHelper.isFirstConnectPrompt(context, connectInfo);
            if (isFirstConnect) {
                ((MainActivity) context).showServerGuide();
            } else {
                boolean isSettingGuide = SecureHelper.isSdkPromptDue(context, connectInfo);
                if (isSettingGuide) {
                    ((MainActivity) context).showSettingGuide();
                } else {
                    onConnectSuccess();
                }
            }
        }
    }

    public void setButtonEnabled(boolean enabled) {
        // Null-checked, because connectButton stays null when the view was built without a
        // context.
        if (connectButton != null) connectButton.setEnabled(enabled);
    }

    public void showAreaName(boolean animate) {
        // Auto mode shows the fast-servers icon and the auto label. Otherwise a current server is
        // needed, and its area text is preferred over the country name.
        if (vpnManager.getMode() == VpnManager.MODE_AUTO) {
            ((MainActivity) context).setCountryIcon(R.drawable.icon_fast_servers);
            areaNameView.setText(R.string.label_auto);
        } else if (vpnManager.getCurrentServer() != null && vpnManager.getCurrentServer().server != null) {
            String area = vpnManager.getCurrentServer().server.getArea();
            if (!TextUtils.isEmpty(area)) {
                areaNameView.setText(area);
            } else {
                try {
                    // Falls back to the display name of a Locale built from the country code. On
                    // any exception the raw code is shown instead.
                    Locale locale = new Locale("", vpnManager.getCurrentServer().server.getCountry());
                    areaNameView.setText(locale.getDisplayCountry());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    areaNameView.setText(vpnManager.getCurrentServer().server.getCountry());
                }
            }

            // The flag drawable is looked up by name, so country US gives flag_us. getIdentifier
            // returns 0 when no such drawable exists.
            int resId = context.getResources().getIdentifier("flag_" + vpnManager.getCurrentServer().server.getCountry().toLowerCase(Locale.US), "drawable", context.getPackageName());
            ((MainActivity) context).setCountryIcon(resId);
        }

        // Shown even when neither branch ran, keeping whatever text it already had.
        ViewUtil.showView(areaNameView);
        if (animate)
            SignalAnimUtil.obtainAlphaAnimator(areaNameView, 400L, 0, 1).start();

        // The idle area label and the connected readouts are never shown together, so the readouts
        // are hidden here.
        ViewUtil.hideView(connectTimeView);
        ViewUtil.hideView(descriptionView);
        ViewUtil.hideView(pingDelayView);
        ViewUtil.hideView(pingDelayUnitView);
    }

    public void refreshIdleArea(boolean animate) {
        dashProgress.clearAnimation();

        // The area shows only when every signal agrees the VPN is neither connecting nor
        // connected, including the service connection.
        boolean shouldShowArea = vpnManager.getStatus() != VpnStatus.CONNECTING && vpnManager.getStatus() != VpnStatus.CONNECTED &&
                !vpnManager.isConnected() && !vpnManager.isConnecting() && !vpnManager.isServiceConnected();
        if (shouldShowArea) {
            showAreaName(animate);
        } else {
            ViewUtil.hideView(areaNameView);
        }
    }

    public void cancelProgressAnimation(Animator.AnimatorListener animatorListener) {
        dashProgress.cancelAnimationInMillisSecond(1000, animatorListener);
    }

    public void resetToIdleView() {
        // Uses the same area text rules as showAreaName. No country icon is set, and the area
        // view's visibility is left unchanged when there is no server.
        stopTimer2();

        if (vpnManager.getCurrentServer() != null && vpnManager.getCurrentServer().server != null) {
            String area = vpnManager.getCurrentServer().server.getArea();
            if (!TextUtils.isEmpty(area)) {
                areaNameView.setText(area);
            } else {
                try {
                    Locale locale = new Locale("", vpnManager.getCurrentServer().server.getCountry());
                    areaNameView.setText(locale.getDisplayCountry());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    areaNameView.setText(vpnManager.getCurrentServer().server.getCountry());
                }
            }
            ViewUtil.showView(areaNameView);
        }

        ViewUtil.hideView(connectTimeView);
        ViewUtil.hideView(descriptionView);
        ViewUtil.hideView(pingDelayView);
        ViewUtil.hideView(pingDelayUnitView);

        // Cancels the ring over 1000 ms with no listener.
        cancelProgressAnimation(null);
    }

    private class DelayedMainRunnable implements Runnable {

        @Override
        public void run() {
            // Skips when a rating dialog is already open. Otherwise it opens the start dialog and
            // saves RateInfo.RATE_STAR_5 through MainActivity's RateManager.
            boolean isShowingRate = ((MainActivity) context).rateUsDialogShowing();
            if (!isShowingRate) {
                MainActivity activity = ((MainActivity) context);
                activity.showStartDialog(0);
                activity.getRateManager().saveRateStar(RateInfo.RATE_STAR_5);
            }
        }
    }
}
