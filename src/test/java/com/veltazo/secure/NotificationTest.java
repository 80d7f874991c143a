/*
 * Follows the status notification through a connect, a tap, a disconnect and a swipe. The
 * notification is looked up under id -1 in the shadow manager and told apart by title: "Connected"
 * while the tunnel is up, "Connect" while idle. The last check sleeps past two monitor refreshes
 * and drains the main looper, so any repost would show before the null assertion.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.vpn.VpnManager;

import org.junit.Test;

/**
 * J16: the status notification that AppService's monitor keeps up to date.
 */
public class NotificationTest extends AppTestBase {

    @Test
    public void theNotificationFollowsTheTunnelAndASwipedIdleOneStaysAway() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the connected notification", 60, () -> "Connected".equals(title(manager)));
        String text = shadowOf(manager).getNotification(-1).extras.getString(Notification.EXTRA_TEXT);
        // The connected text reports traffic starting with Down and containing Up. The text is
        // passed as the assertion message, so a failure shows what was posted.
        assertTrue(text, text.startsWith("Down") && text.contains("Up"));

        // Sending the content intent acts as a tap. The started activity is read from the
        // application's shadow, not the activity's.
        shadowOf(manager).getNotification(-1).contentIntent.send();
        waitFor("the tap", 2, () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        VpnManager.peekInstance().disconnect();
        waitFor("the idle notification", 60, () -> "Connect".equals(title(manager)));
        // The delete intent is what a swipe sends.
        shadowOf(manager).getNotification(-1).deleteIntent.send();
        waitFor("the swipe", 2, () -> shadowOf(manager).getNotification(-1) == null);
        // The monitor refreshes the notification every second; the idle one is not posted again.
        Thread.sleep(2500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(-1));
    }

    /**
     * Returns null when nothing is posted, so the waits compare a constant with equals and never
     * dereference.
     */
    private static String title(NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(-1);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
