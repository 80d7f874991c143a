/*
 * Runs a five-star rating prompt: initViews collects the stars, init staggers a pop-in animation
 * across them, and once all five have animated the stars are emptied and a hint dot starts looping
 * through message 101 on the handler. Taps on a star pass through StarTouchListener to selectStar,
 * which redraws the stars from the starStates map, reports the count to the StartListener and may
 * open a store page. The handler, the star array and the map are shared by these steps, and
 * dismiss clears the handler so pending steps stop.
 */
package com.veltazo.secure.view.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseDialog;
import com.veltazo.secure.touch.AnimationListener2;
import com.veltazo.secure.touch.ScaleTouchListener;

import java.util.Hashtable;
import java.util.Map;

/**
 * Purpose: "给VPN评分" Dialog
 */

public class RateUsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Mode given by the caller; passed back unchanged as the second argument of each StartListener
     * call.
     */
    private int rating = 1;
    /**
     * Threshold read from the ad config on each star tap; a rating at or above it opens the store
     * page.
     */
    private int goToPlayRating = 0;
    /**
     * Rating set by the last tap on a star, 1 to 5; stays -1 until a star is tapped, so the
     * listener is not called before that.
     */
    private int currentRating = -1;
    /**
     * Counts ended star pop-in animations; when it reaches 5 the intro ends and the hint dot
     * begins.
     */
    private int animatedStars = 0;
    // 101: 循环播放提示点动画
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 101 restarts the hint dot. The view is looked up lazily, and the animator is
            // built once from the offset between the dot's centre and the fifth star's centre: a
            // dot at (300, 400) and a star at (500, 380) give xDistance -200 and yDistance 20.
            // With no recorded star rect, an empty Rect puts that centre at (0, 0).
            if (msg.what == 101) {
                Rect newRect = new Rect();
                if (ratePoint == null) {
                    ratePoint = (ImageView) findViewById(R.id.rate_point);
                }
                if (ratePoint == null) {
                    return;
                }
                ratePoint.getGlobalVisibleRect(newRect);
                if (pointAnimator == null) {
                    if (starRect == null) {
                        starRect = new Rect();
                    }
                    int xDistance = newRect.centerX() - starRect.centerX();
                    int yDistance = newRect.centerY() - starRect.centerY();
                    pointAnimator = SignalAnimUtil.dotAnimatorSet(ratePoint, xDistance, yDistance);
                    // Each time the set finishes, 101 is sent again after 200 ms, so the dot
                    // repeats until dismiss clears the handler's queue.
                    pointAnimator.addListener(new AnimationListener2() {
                        @Override
                        public void onAnimationFinished(Animator animator) {
                            handler.sendEmptyMessageDelayed(101, 200);
                        }
                    });
                }
                // Cancelling before starting restarts the set from its beginning even while a run
                // is in progress.
                pointAnimator.cancel();
                pointAnimator.start();
            }
        }
    };

    /**
     * Screen rectangle of the fifth star, measured when the intro finishes; the hint dot moves
     * relative to its centre.
     */
    private Rect starRect;
    private ImageView[] stars;
    private ImageView ratePoint;
    private StartListener startClickListener;

    /**
     * Full (true) or empty (false) state of each star, kept in step with the drawn images by
     * setStars and read when a tap decides how to redraw.
     */
    private Map<ImageView, Boolean> starStates;

    private AnimatorSet pointAnimator;
    /**
     * Holds only the most recently started star animator; each scheduled step overwrites it.
     */
    private AnimatorSet starAnimator;

    public RateUsDialog(@NonNull Context context, int rating) {
        super(context);
        this.rating = rating;
    }

    @Override
    public boolean shouldCancelOnTouchOutside() {
        return true;
    }

    @Override
    public void initViews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog_rate_us);
        starStates = new Hashtable<>();
        stars = new ImageView[5];
        handler = new Handler();
        // Index order matters: selectStar and setStars treat stars[0] as one star and stars[4] as
        // five.
        stars[0] = ((ImageView) findViewById(R.id.star_1));
        stars[1] = ((ImageView) findViewById(R.id.star_2));
        stars[2] = ((ImageView) findViewById(R.id.star_3));
        stars[3] = ((ImageView) findViewById(R.id.star_4));
        stars[4] = ((ImageView) findViewById(R.id.star_5));
        ratePoint = ((ImageView) findViewById(R.id.rate_point));
        starStates.put(stars[0], false);
        starStates.put(stars[1], false);
        starStates.put(stars[2], false);
        starStates.put(stars[3], false);
        starStates.put(stars[4], false);
        stars[0].setOnTouchListener(new StarTouchListener());
        stars[1].setOnTouchListener(new StarTouchListener());
        stars[2].setOnTouchListener(new StarTouchListener());
        stars[3].setOnTouchListener(new StarTouchListener());
        stars[4].setOnTouchListener(new StarTouchListener());
        // Must run after stars and ratePoint are assigned, since the scheduled steps use both.
        init();
        findViewById(R.id.rate_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Removes every pending callback and message, including queued star animations, the
        // intro's final step and the looping 101, so none of them touches the views after closing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
    }

    private void init() {
        // Stars start 80 ms apart from 200 ms: 200, 280, 360, 440 and 520 ms for stars one to
        // five.
        int startDelay = 200;
        for (final ImageView star : stars) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    starAnimator = SignalAnimUtil.obtainScaleAnimator(star, 500L, 0, 1.1f, 1.0f);
                    starAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // Each star is drawn full when its scale animation starts, so the row
                            // fills left to right.
                            star.setImageResource(R.drawable.img_full_star);
                            ViewUtil.showView(star);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animatedStars = animatedStars + 1;
                            if (animatedStars == 5) {
                                // Posting to the star view defers the measurement until it is laid
                                // out, so getGlobalVisibleRect reports its position on screen.
                                stars[4].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        starRect = new Rect();
                                        stars[4].getGlobalVisibleRect(starRect);
                                    }
                                });
                                // 80 ms after the last star ends, all stars are emptied, the dot
                                // fades in over 200 ms and the first 101 message starts its loop.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setStars(false, false, false, false, false);
                                        ViewUtil.showView(ratePoint);
                                        SignalAnimUtil.obtainAlphaAnimator(ratePoint, 200, 0.0f, 1.0f).start();
                                        handler.sendEmptyMessage(101);
                                    }
                                }, 80);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    starAnimator.start();
                }
            }, startDelay);
            startDelay += 80;
        }
    }

    public void setStartClickListener(StartListener startClickListener) {
        this.startClickListener = startClickListener;
    }

    /**
     * Redraws all five stars as full or empty and records the same states, so the next tap sees
     * what is drawn.
     */
    private void setStars(boolean one, boolean two, boolean three, boolean four, boolean five) {
        stars[0].setImageResource(one ? R.drawable.img_full_star : R.drawable.img_empty_star);
        stars[1].setImageResource(two ? R.drawable.img_full_star : R.drawable.img_empty_star);
        stars[2].setImageResource(three ? R.drawable.img_full_star : R.drawable.img_empty_star);
        stars[3].setImageResource(four ? R.drawable.img_full_star : R.drawable.img_empty_star);
        stars[4].setImageResource(five ? R.drawable.img_full_star : R.drawable.img_empty_star);
        saveStates(one, two, three, four, five);
    }

    /**
     * Star one and star five always set fills of exactly one and five. For a middle star, a tap on
     * a star already full (isReselect) shifts states: its slot takes the old state of the next
     * star and higher slots clear. With four full, tapping star two leaves two full; with two
     * full, tapping star two leaves one. currentRating is still the tapped position.
     */
    private void selectStar(View starImg, boolean isReselect) {
        ImageView star = (ImageView) starImg;
        if (star == stars[0]) {
            setStars(true, false, false, false, false);
            currentRating = 1;
        } else if (star == stars[1]) {
            if (isReselect) {
                setStars(starStates.get(stars[0]), starStates.get(stars[2]), false, false, false);
            } else {
                setStars(true, true, false, false, false);
            }
            currentRating = 2;
        } else if (star == stars[2]) {
            if (isReselect) {
                setStars(starStates.get(stars[0]), starStates.get(stars[1]),
                        starStates.get(stars[3]), false, false);
            } else {
                setStars(true, true, true, false, false);
            }
            currentRating = 3;
        } else if (star == stars[3]) {
            if (isReselect) {
                setStars(starStates.get(stars[0]), starStates.get(stars[1]), starStates.get(stars[2])
                        , starStates.get(stars[4]), false);
            } else {
                setStars(true, true, true, true, false);
            }
            currentRating = 4;
        } else if (star == stars[4]) {
            setStars(true, true, true, true, true);
            currentRating = 5;
        }
        // A view that is none of the stars leaves currentRating as it was, and that value is still
        // reported if positive.
        if (currentRating > 0 && startClickListener != null) {
            startClickListener.onStartClick(currentRating, rating);
        }
    }

    private void onStarClicked(View v) {
        if (v instanceof ImageView) {
            // The threshold is fetched on every tap, so a changed config value takes effect at the
            // next tap; the tapped star's current full state picks between a fresh fill and a
            // reselect.
            goToPlayRating = AdConfigManager.getInstance().getTriggerTime().getGo_to_play();
            selectStar(v, starStates.get(v));
            if (currentRating >= goToPlayRating) {//rate不小于配置的值则打开playstore评分
                openPlaystore();
            }
        }
    }

    private void openPlaystore() {
        // Opens the listing for a fixed package id rather than this app's own, then reports 5 to
        // the listener, so a tap at or above the threshold gives two listener calls: the chosen
        // rating, then 5.
        AppUtil.openSignalPlaystore(context, "https://play.google.com/store/apps/details?id=" +
                "com.fast.secure.unblock.world.vpn");
        if (startClickListener != null) {
            startClickListener.onStartClick(5, rating);
        }
    }

    private void saveStates(boolean one, boolean two, boolean three, boolean four, boolean five) {
        starStates.put(stars[0], one);
        starStates.put(stars[1], two);
        starStates.put(stars[2], three);
        starStates.put(stars[3], four);
        starStates.put(stars[4], five);
    }

    /**
     * Only the click from the scale touch handling is acted on; press and cancel do nothing here.
     */
    private class StarTouchListener extends ScaleTouchListener {

        @Override
        public void onPress(View view) {

        }

        @Override
        public void onCancel(View view) {

        }

        @Override
        public void onClick2(View view) {
            onStarClicked(view);
        }
    }

    /**
     * Told the chosen star count and the mode the dialog was opened with.
     */
    public interface StartListener {
        void onStartClick(int star, int mode);
    }
}
