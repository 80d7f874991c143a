/*
 * Covers sharing and invites. The share screen shows buttons only for installed apps, plus a
 * chooser and a QR code, and its link carries a referrer naming the sharing device. An
 * install-referrer broadcast is cached in a file and sent to the server at the next start. After
 * enough good connects, the invite dialog appears and shares through a chooser. The referrer
 * fields the share link writes, utm_source, source and uid, are the ones the invite path turns
 * into action, source and inviter.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.activity.ShareActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.net.response.RegisterDeviceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * J9 Share and J10 Invite.
 */
public class ShareInviteTest extends AppTestBase {

    @Test
    public void shareOffersInstalledAppsTheChooserAndTheQrCode() throws Exception {
        // Only this one sharing package is installed, so its button shows and the other stays
        // gone.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsapp);
        MainActivity activity = startMainScreen();
        // The registration is read first, because the link's uid must equal its dev_id.
        RegisterDeviceResponse device = SecureStore.getRegisterInfo(activity);

        activity.findViewById(R.id.menu_share).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_whatsapp).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.share_fb).getVisibility());
        waitFor("the QR code", 10, () -> share.findViewById(R.id.qr_code_layout).getVisibility() == View.VISIBLE);
        // The QR code is awaited, then checked to be a bitmap image.
        assertTrue(((ImageView) share.findViewById(R.id.qr_code)).getDrawable() instanceof BitmapDrawable);

        share.findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the link is that intent's
        // EXTRA_TEXT.
        String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(url);
        assertEquals("com.veltazo.secure", link.getQueryParameter("id"));
        // The referrer parameter is itself a query string. Prefixing "?" lets Uri.parse split it,
        // so "utm_source=share&source=More&uid=N" gives share, More and the device id.
        Uri referrer = Uri.parse("?" + link.getQueryParameter("referrer"));
        assertEquals("share", referrer.getQueryParameter("utm_source"));
        assertEquals("More", referrer.getQueryParameter("source"));
        assertEquals(String.valueOf(device.getDev_id()), referrer.getQueryParameter("uid"));
    }

    @Test
    public void anInstallReferrerIsCachedThenSentAtTheNextStart() throws Exception {
        MainActivity activity = startMainScreen();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // The referrer is percent-encoded and decodes to utm_source=share&source=More&uid=4242.
        install.putExtra("referrer", "utm_source%3Dshare%26source%3DMore%26uid%3D4242");
        activity.sendBroadcast(install);
        File cached = new File(activity.getFilesDir(), "referrer");
        // The file named referrer in the files directory is the sign the broadcast was cached.
        waitFor("the cached referrer", 2, cached::exists);

        int stored = server.invites.size();
        // A new start sends the cached referrer and deletes the file. Here uid 4242 becomes
        // inviter, utm_source becomes action, and source stays source.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the invite", 10, () -> !cached.exists());
        JSONObject invite = server.invites.get(stored);
        assertEquals(4242, invite.getLong("inviter"));
        assertEquals("share", invite.getString("action"));
        assertEquals("More", invite.getString("source"));
    }

    @Test
    public void afterEnoughGoodConnectsTheInviteDialogShares() throws Exception {
        MainActivity activity = startMainScreen();
        // The guides were seen and the rating asked already; three connects went well before.
        SecureStore.setTapServerIcon(activity, true);
        SecureStore.setTapMenuIcon(activity, true);
        SecureStore.recordRateUsShow(activity);
        for (int i = 0; i < 3; i++) {
            // Three successful connects are recorded, so the connect below makes four, the count
            // checked on conn_succ_time.
            SecureStore.recordConnectResult(activity, null, System.currentTimeMillis(), true);
        }
        connect(activity);
        waitFor("the invite dialog", 5, () -> inviteDialog(activity) != null);
        assertNotNull(SecureStore.getShareFriendShowInfo(activity));
        ConnectInfo info = SecureStore.getConnectInfo(activity);
        assertEquals(4, info.conn_succ_time);

        // The positive button starts the chooser from the main activity, and the wait covers it
        // being started after the click.
        inviteDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chooser", 2, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Looks for the support-library AlertDialog, unlike the framework class in RateUpdateTest,
     * since instanceof must match the class shown. Returns the first dialog still showing whose
     * positive button reads op_share_to_friend, or null.
     */
    private static AlertDialog inviteDialog(MainActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && activity.getString(R.string.op_share_to_friend)
                    .contentEquals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
