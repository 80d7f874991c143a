/*
 * Checks the rating dialog and the update prompt. Stars are tapped with a down and an up touch
 * event sent straight to the view. Three stars only save the rating, while five also open the
 * store page. The update test expects the fake server to report version 2.0.0 and the check to be
 * recorded for the day. It then shows that a second start on the same day, with the switch off,
 * brings no prompt. Dialogs are found among Robolectric's shown dialogs by their positive button
 * text.
 */
package com.veltazo.secure;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.dialog.RateUsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * J11 Rate and J12 Update check.
 */
public class RateUpdateTest extends AppTestBase {

    @Test
    public void starsAreSavedAndTheTopRatingOpensTheStorePage() throws Exception {
        MainActivity activity = startMainScreen();
        activity.findViewById(R.id.menu_rate).performClick();
        RateUsDialog rate = showingDialog(RateUsDialog.class);
        View point = rate.findViewById(R.id.rate_point);
        // The stars appear after a delay, so the wait is on rate_point becoming visible.
        waitFor("the stars to come in", 3, () -> point.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.star_5).getVisibility());

        tap(rate.findViewById(R.id.star_3));
        assertEquals(3, activity.getRateManager().getRateInfo().rate_star);
        // Three stars start nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        tap(rate.findViewById(R.id.star_5));
        assertEquals(5, activity.getRateManager().getRateInfo().rate_star);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the prefix is checked; the id that follows it is left unchecked.
        assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void anOutdatedVersionShowsTheUpdateDialogOnceADay() throws Exception {
        MainActivity activity = startMainScreen();
        waitFor("the update dialog", 5, () -> updateDialog() != null);
        AlertDialog update = updateDialog();
        WebView description = update.findViewById(R.id.update_desc);
        // The description is loaded through loadDataWithBaseURL, so its data is searched for the
        // server's version.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Version 2.0.0"));
        assertTrue(SecureStore.isUpdateCheckedToday(activity));

        ((CheckBox) update.findViewById(R.id.update_switch)).setChecked(true);
        // Checking the box writes the switch preference at once, without closing the dialog.
        assertTrue(SecureStore.isUpdateSwitchShown(activity));

        // Without the switch, the next start still waits for tomorrow.
        SecureStore.setUpdateSwitchShown(activity, false);
        update.dismiss();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next screen's splash must end before the check, and the sleep and idle let any
        // delayed post run first.
        waitFor("the splash", 30, () -> next.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertNull(updateDialog());
    }

    /**
     * Returns the first dialog still showing whose positive button reads op_update, or null. This
     * is the framework AlertDialog class.
     */
    private static AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && app().getString(R.string.op_update)
                    .contentEquals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Sends a down and then an up 50 ms later at (2, 2) inside the view, both with the down time
     * as their event start.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }
}
