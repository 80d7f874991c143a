/*
 * Covers the feedback form opened from the drawer. The submit button follows the checked issues,
 * and the email is validated before anything is sent. A send the server refuses is written to a
 * file, which the next start of the main screen sends and then deletes. openFeedback is the shared
 * entry and returns the form only once its option rows exist. The fake server's feedbacks list is
 * read by size before each send, so entries from earlier setup never count.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.veltazo.lib.utils.PreferUtil;
import com.veltazo.secure.activity.FeedBackActivity;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * J8: feedback reaches the server, or is kept and sent at the next start.
 */
public class FeedbackTest extends AppTestBase {

    @Test
    public void aCheckedIssueWithAValidEmailReachesTheServer() throws Exception {
        FeedBackActivity feedback = openFeedback(startMainScreen());
        RecyclerView options = feedback.findViewById(R.id.fb_list);
        // Six issue options are offered, and submit stays disabled until one is checked.
        assertEquals(6, options.getAdapter().getItemCount());
        assertFalse(feedback.findViewById(R.id.fb_submit).isEnabled());

        ((CheckBox) options.getChildAt(0).findViewById(R.id.fb_check_sel)).setChecked(true);
        assertTrue(feedback.findViewById(R.id.fb_submit).isEnabled());
        // A row bound to another option shows that option's state, and its own when bound back.
        RecyclerView.ViewHolder row = options.getChildViewHolder(options.getChildAt(0));
        // Binding the row to option 1 shows it unchecked, and binding it back to 0 shows it
        // checked again. The checked state is kept per option, not in the CheckBox view.
        options.getAdapter().bindViewHolder(row, 1);
        assertFalse(((CheckBox) row.itemView.findViewById(R.id.fb_check_sel)).isChecked());
        options.getAdapter().bindViewHolder(row, 0);
        assertTrue(((CheckBox) row.itemView.findViewById(R.id.fb_check_sel)).isChecked());
        ((EditText) feedback.findViewById(R.id.fb_email)).setText("someone@example");
        // An address with no domain suffix is refused with the valid-email tip.
        feedback.findViewById(R.id.fb_submit).performClick();
        assertEquals(feedback.getString(R.string.tip_valid_email), ShadowToast.getTextOfLatestToast());

        int stored = server.feedbacks.size();
        ((EditText) feedback.findViewById(R.id.fb_email)).setText("someone@example.com");
        ((EditText) feedback.findViewById(R.id.fb_content)).setText("Slow at night");
        feedback.findViewById(R.id.fb_submit).performClick();
        // The wait needs both the stored feedback and a finishing form, so the success toast
        // checked below has already been shown.
        waitFor("the feedback", 5, () -> server.feedbacks.size() > stored && feedback.isFinishing());
        JSONObject sent = server.feedbacks.get(server.feedbacks.size() - 1);
        assertEquals("someone@example.com", sent.getString("user_email"));
        assertEquals("Slow at night", sent.getString("comment"));
        // The first option's label is sent as the first entry of issues, so the issues carry
        // option text and not indexes.
        assertEquals("Cannot connect", sent.getJSONArray("issues").getString(0));
        assertEquals(feedback.getString(R.string.tip_fb_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackThatFailsIsKeptAndSentAtTheNextStart() throws Exception {
        MainActivity activity = startMainScreen();
        // Without its registration the device is refused (401).
        String registration = PreferUtil.getStringValue(activity, null, "register_info", "");
        SecureStore.setRegisterInfo(activity, "");
        int stored = server.feedbacks.size();
        FeedBackActivity feedback = openFeedback(activity);
        ((EditText) feedback.findViewById(R.id.fb_content)).setText("Kept for later");
        feedback.findViewById(R.id.fb_submit).performClick();
        // thunder_fb in the app's files directory holds the refused feedback, and its existence is
        // the sign that the failure path ran.
        File kept = new File(activity.getFilesDir(), "thunder_fb");
        waitFor("the kept feedback", 5, kept::exists);
        // The unchanged count shows the refused send added nothing on the server.
        assertEquals(stored, server.feedbacks.size());

        SecureStore.setRegisterInfo(activity, registration);
        // A fresh start with the registration restored resends the kept feedback. The file's
        // deletion ends the wait, and the entry at the old count is the first new one.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the resend", 10, () -> !kept.exists());
        assertEquals("Kept for later", server.feedbacks.get(stored).getString("comment"));
    }

    /**
     * Clicks the drawer entry, builds the recorded activity, and waits for at least one row. The
     * rows are filled after setup, and callers read the children directly.
     */
    private static FeedBackActivity openFeedback(MainActivity activity) throws Exception {
        activity.findViewById(R.id.menu_feed).performClick();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView options = feedback.findViewById(R.id.fb_list);
        waitFor("the options", 2, () -> options.getChildCount() > 0);
        return feedback;
    }
}
