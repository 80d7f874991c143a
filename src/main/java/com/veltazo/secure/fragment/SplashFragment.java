/*
 * Shows a splash screen that steps through animated status tips while a server list refresh runs
 * in the background. When it is done, the splash shrinks toward an icon position supplied by the
 * host MainActivity and asks that activity to hide it. startDetection picks one of three paths.
 * First-use and normal runs drive a chain of numbered messages on stepHandler, where each step
 * schedules the next and consults scheduleNextStep. The offline path shows a skip button and a
 * countdown instead. Start-screen ads may be requested during the countdown and are placed into
 * adContainer when a native ad arrives.
 */
package com.veltazo.secure.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.content.NativeAdLoader;
import com.selbelix.library.ad.listener.AdListener2;
import com.veltazo.lib.textview.base.AnimationListener;
import com.veltazo.lib.textview.evaporate.EvaporateTextView;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.task.CacheWriteThread;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.helper.SplashCountdown;
import com.veltazo.secure.net.task.ServerListRefreshThread;
import com.veltazo.secure.util.ad.AdHelper;

import java.util.Locale;

/**
 * Acts as its own click listener for the skip button and is passed as the listener to AdManager
 * and to the countdown.
 */
public class SplashFragment extends DialogFragment implements View.OnClickListener, AdListener2 {

    private Context activity;
    private View rootView;
    private FrameLayout adContainer;
    private TextView skipButton;
    private EvaporateTextView tipText;
    private TextView versionText;
    private SplashCountdown countdown;
    /**
     * Holds the result of the latest AdManager.tryShowAd call made from updateCountdown.
     */
    private boolean adRequested = false;
    private boolean startAppAdEnabled = false;
    /**
     * Becomes true once any ad callback arrives. After that, updateCountdown stops requesting ads
     * and onNativeAdLoaded stops placing them.
     */
    private boolean adDisplayed = false;
    /**
     * Set by startDetection; selects the longer first-use branches in stepHandler and
     * scheduleNextStep.
     */
    private boolean firstUse = false;
    private AdHelper adHelper;

    @SuppressLint("HandlerLeak")
    private Handler stepHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops every step once the host MainActivity reports itself destroyed, so no tip or
            // exit animation touches dead views.
            if (activity != null && activity instanceof MainActivity && ((MainActivity) activity).isActivityDestroyed())
                return;

            int what = msg.what;
            switch (what) {
                case 1:
                    stepHandler.sendEmptyMessageDelayed(3, 2 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                    showTipText(R.string.label_check_net_setting, null);
                    break;
                case 3:
                    // Normal timeline without the cache branch: step 1 at 1 s, step 3 at 3 s, step
                    // 5 at 5 s, then the -1 queued by startNormalDetection fires at 6 s.
                    stepHandler.sendEmptyMessageDelayed(5, 2 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                    // First use only shows the preparation tip here; its cache check waits until
                    // step 5.
                    if (firstUse) {
                        showTipText(R.string.label_prepare_for_first_use, null);
                    } else {
                        showTipText(R.string.label_detect_server_signal, null);
                        scheduleNextStep(what);
                    }
                    break;
                case 5:
                    if (firstUse) {
                        // Only the first-use chain goes past step 5, through steps 6, 7, 8 and 9
                        // one second apart, with -1 at 10 s unless scheduleNextStep moves it.
                        stepHandler.sendEmptyMessageDelayed(6, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                        showTipText(R.string.label_check_dns, null);
                    } else {
                        showTipText(R.string.label_detect_server_speed, null);
                    }
                    scheduleNextStep(what);
                    break;
                case 6:
                    stepHandler.sendEmptyMessageDelayed(7, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                    scheduleNextStep(what);
                    break;
                case 7:
                    stepHandler.sendEmptyMessageDelayed(8, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                    showTipText(R.string.label_detect_server_signal, null);
                    scheduleNextStep(what);
                    break;
                case 8:
                    stepHandler.sendEmptyMessageDelayed(9, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                    scheduleNextStep(what);
                    break;
                case 9:
                    showTipText(R.string.label_detect_server_speed, null);
                    scheduleNextStep(what);
                    break;
                // Clears all pending steps, then posts the exit 200 ms later. The Runnable is
                // posted after the clear, so it survives it. It rechecks that the activity is
                // alive because it bypasses the guard at the top of handleMessage.
                case -1:
                    stepHandler.removeCallbacksAndMessages(null);
                    stepHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!(activity instanceof MainActivity && ((MainActivity) activity).isActivityDestroyed()))
                                playExitAnimation();
                        }
                    }, 200);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached host context; most methods null-check it, and several cast it to MainActivity.
        activity = getActivity();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AdManager.showAd(activity, "start_app");
        skipButton = view.findViewById(R.id.btn_skip);
        versionText = view.findViewById(R.id.version);
        adContainer = view.findViewById(R.id.ad_container);
        tipText = view.findViewById(R.id.tip_text);
        // Decided once per view creation from the configured start-app interval; it gates both the
        // ad request and the ad placement.
        startAppAdEnabled = getAdHelper().canShowStartApp();

        skipButton.setOnClickListener(this);
        if(activity != null) {
            versionText.setText(String.format(Locale.US, "v %s", AppUtil.getVersionName(activity.getApplicationContext())));
        }

        // Runs after the views are bound, because the steps write into tipText and skipButton.
        startDetection();
    }

    @Override
    public void onClick(View v) {
        if (v == skipButton) {
            playExitAnimation();
        }
    }

    /**
     * Writes the remaining seconds into the skip label. While a start-app ad is allowed and none
     * has arrived, it also asks AdManager for one on each call with at least one second left.
     */
    public void updateCountdown(int second) {
        try {
            if (skipButton != null && activity != null && isAdded()) {
                skipButton.setText(String.format(Locale.US, activity.getString(R.string.label_skip), second));
            }
            if (startAppAdEnabled && !adDisplayed && second >= 1) {
                adRequested = AdManager.tryShowAd("start_app", this);
            }
        } catch (Exception e) {
        }
    }

    public void skip() {
        playExitAnimation();
    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        adDisplayed = true;
    }

    @Override
    public void onNativeAdLoaded(BaseNativeAd baseNativeAd) {
        // Ignores ads past their show limit and ads that arrive after the host is destroyed.
        if (!baseNativeAd.checkShowLimit(activity, baseNativeAd) || (activity != null && activity instanceof MainActivity && ((MainActivity) activity).isActivityDestroyed())) {
            return;
        }
        if (startAppAdEnabled && !adDisplayed && adContainer.getVisibility() != View.VISIBLE) {
            // NativeAdLoader ads also need the home-ad interval to have passed; other native ads
            // are shown as soon as start-app ads are enabled.
            if (baseNativeAd instanceof NativeAdLoader) {
                if (getAdHelper().canShowHomeAd()) {
                    showNativeAd(baseNativeAd);
                }
            } else {
                showNativeAd(baseNativeAd);
            }
        }
        // Marked even when nothing was placed, so later native ads are never placed.
        adDisplayed = true;
    }

    private void startDetection() {
        // Clears leftover steps so a repeated call does not run two chains at once.
        stepHandler.removeCallbacksAndMessages(null);

        // Without a context, the network is assumed to be connected.
        boolean netConnected = activity != null ? NetUtil.isNetConnected(activity) : true;
        if (netConnected) {
            if (activity != null) {
                new ServerListRefreshThread(activity.getApplicationContext(), false, true).start();
            }
            // The returned flag chooses between the 10 s first-use run and the 6 s normal run.
            firstUse = SecureStore.checkAndMarkFirstRun(activity, "splash_start");
            if (firstUse) {
                startFirstUseDetection();
            } else {
                startNormalDetection();
            }
        } else {
            // Offline: no steps and no refresh, only a skippable countdown.
            startCountdown();
        }
    }

    /**
     * Once ServerListRefreshThread.isRunning() reports false, every pending step is dropped and
     * the exit comes one second later. While the refresh runs, a cache write is started only at
     * step 3 on the normal path or step 5 on first use, and only while isRefreshing() is true and
     * no CacheWriteThread is running; the remaining timeline is then rebuilt.
     */
    private void scheduleNextStep(int currentStep) {
        if (!ServerListRefreshThread.isRunning()) {
            stepHandler.removeCallbacksAndMessages(null);
            stepHandler.sendEmptyMessageDelayed(-1, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
        } else {
            if (!firstUse) {
                if ((currentStep == 3) && ServerListRefreshThread.isRefreshing() && !CacheWriteThread.isRunning() && activity != null) {
                    new CacheWriteThread(activity.getApplicationContext()).start();
                    stepHandler.removeCallbacksAndMessages(null);
                    // Example: at step 3 (t = 3 s) the exit moves from 6 s to 6.5 s while step 5
                    // still lands at 5 s, giving the cache write extra time.
                    stepHandler.sendEmptyMessageDelayed(-1, 3 * android.text.format.DateUtils.SECOND_IN_MILLIS + 500);
                    stepHandler.sendEmptyMessageDelayed(5, 2 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                if (currentStep == 5 && ServerListRefreshThread.isRefreshing() && !CacheWriteThread.isRunning() && activity != null) {
                    new CacheWriteThread(activity.getApplicationContext()).start();
                    stepHandler.removeCallbacksAndMessages(null);
                    // First use at step 5 (t = 5 s): the exit stays at 10 s, step 6 is dropped,
                    // and the chain resumes at step 7 at 7 s.
                    stepHandler.sendEmptyMessageDelayed(-1, 5 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                    stepHandler.sendEmptyMessageDelayed(7, 2 * android.text.format.DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    }

    private void startCountdown() {
        ViewUtil.showView(skipButton);
        countdown = new SplashCountdown(3, 1);
        countdown.setCountDownListener(this);
        countdown.start();
    }

    private void startNormalDetection() {
        ViewUtil.hideView(skipButton);
        // -1 is queued as a 6 s deadline. Every later clear in scheduleNextStep re-queues a -1, so
        // the run always ends.
        stepHandler.sendEmptyMessageDelayed(-1, 6 * android.text.format.DateUtils.SECOND_IN_MILLIS);
        stepHandler.sendEmptyMessageDelayed(1, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
    }

    private void startFirstUseDetection() {
        ViewUtil.hideView(skipButton);
        // First use allows 10 s before the forced exit.
        stepHandler.sendEmptyMessageDelayed(-1, 10 * android.text.format.DateUtils.SECOND_IN_MILLIS);
        stepHandler.sendEmptyMessageDelayed(1, 1 * android.text.format.DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Stops the countdown, then shrinks, fades and moves the root view so its center ends at the
     * host's icon center. When the animation ends, both views become invisible and the host hides
     * the splash.
     */
    public void playExitAnimation() {
        if (countdown != null) {
            countdown.cancelTimer();
        }

        float centerX = 0;
        float centerY = 0;
        if (activity != null) {
            MainActivity mainActivity = (MainActivity) activity;
            centerX = mainActivity.getIconCenterX();
            centerY = mainActivity.getIconCenterY();

            // Without a known icon position, move out towards the top right corner.
            if (centerX == 0 && centerY == 0) {
                try {
                    if (isAdded()){
                        // Example: on a 1080 px wide screen, with dp2px returning 216 for 72 and
                        // 168 for 56, the target is (1080 - 108, 84) = (972, 84).
                        centerX = getResources().getDisplayMetrics().widthPixels - SignalUtil.dp2px(activity, 72) / 2.0F;
                        centerY = SignalUtil.dp2px(activity, 56) / 2.0F;
                    }
                } catch (Exception e) {
                }
            }

        }

        if (rootView != null) {
            ObjectAnimator scalexAnimator = SignalAnimUtil.obtainScalexAnimator(rootView, 400, 1, 0);
            ObjectAnimator scaleyAnimator = SignalAnimUtil.obtainScaleyAnimator(rootView, 400, 1, 0);
            // Subtracting half the view size turns a target center into a translation. The moves
            // start 100 ms late and last 300 ms, so all five animators end together at 400 ms.
            ObjectAnimator translatexAnimator = SignalAnimUtil.obtainTranslatexAnimator(rootView, 300, 0, centerX - rootView.getWidth() / 2);
            ObjectAnimator translateyAnimator = SignalAnimUtil.obtainTranslateyAnimator(rootView, 300, 0, centerY - rootView.getHeight() / 2);
            translatexAnimator.setStartDelay(100);
            translateyAnimator.setStartDelay(100);
            // Alpha stops at 0.7, not 0; the view is hidden only in onAnimationEnd.
            ObjectAnimator alphaAnimator = SignalAnimUtil.obtainAlphaAnimator(rootView, 400, 1, 0.7F);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    skipButton.setVisibility(View.INVISIBLE);
                    rootView.setVisibility(View.INVISIBLE);
                    if (activity != null)
                        ((MainActivity) activity).hideSplash();
                }
            });

            animatorSet.playTogether(scalexAnimator, scaleyAnimator, alphaAnimator, translatexAnimator, translateyAnimator);
            animatorSet.start();
            ((MainActivity) activity).supportInvalidateOptionsMenu();
        }
    }

    public void refresh() {
        if (rootView != null) {
        }
    }

    /**
     * Created lazily with the cached context, so it must not be called before onCreate.
     */
    protected AdHelper getAdHelper() {
        if (adHelper == null) {
            adHelper = new AdHelper(activity);
        }
        return adHelper;
    }

    /**
     * Records the show before displaying, then has AdHelper replace the container's content and
     * reveals it over 600 ms. setDuration on the set overrides the 0 durations given to each
     * animator.
     */
    private void showNativeAd(BaseNativeAd nativeAd) {
        nativeAd.recordShow(activity, nativeAd);
        ViewUtil.showView(adContainer);
        getAdHelper().addAdToLayout(nativeAd, adContainer);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600);
        animatorSet.playTogether(
                SignalAnimUtil.obtainAlphaAnimator(adContainer, 0, 0.4F, 1.0F),
                SignalAnimUtil.obtainScaleyAnimator(adContainer, 0, 0, 1)
        );
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();

    }

    /**
     * Removes old listeners before animating, so a listener from an earlier tip cannot fire for
     * this one.
     */
    private void showTipText(@StringRes int strResId, AnimationListener listener) {
        if (activity != null && tipText != null) {
            tipText.removeAllAnimationListener();
            if (listener != null) {
                tipText.setAnimationListener(listener);
            }
            tipText.animateText(activity.getString(strResId));
        }
    }
}
