/*
 * Checks the email pattern of SecureHelper, the layout of the store share link, and how
 * SignalReceiver caches an install referrer and decides whether to send an invite.
 */
package com.veltazo.secure.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.veltazo.secure.AppTestBase;
import com.veltazo.secure.receiver.SignalReceiver;

import org.junit.Test;

import java.io.File;

/**
 * Email check, share link and install referrer.
 */
public class LinkRulesTest extends AppTestBase {

    @Test
    public void emailsNeedADomainWithATopLevelOfTwoLetters() {
        // Plus signs, dots and subdomains pass; the others fail for a missing dot-suffix, a
        // one-letter suffix and a space.
        assertTrue(SecureHelper.isValidEmail("first+tag.last@mail.example.com"));
        assertFalse(SecureHelper.isValidEmail("name@example"));
        assertFalse(SecureHelper.isValidEmail("name@example.c"));
        assertFalse(SecureHelper.isValidEmail("first last@example.com"));
    }

    @Test
    public void theShareLinkCarriesItsValuesInOneReferrerParameter() {
        // Spaces, & and = in the inputs show that each value is encoded inside the single referrer
        // parameter and does not leak into the outer query.
        Uri link = Uri.parse(SecureHelper.buildShareUrl(app(), "a b&c", "x=y"));
        assertEquals("com.veltazo.secure", link.getQueryParameter("id"));
        // The referrer value, decoded once by getQueryParameter, is parsed again as a query of its
        // own.
        Uri referrer = Uri.parse("?" + link.getQueryParameter("referrer"));
        assertEquals("a b&c", referrer.getQueryParameter("utm_source"));
        assertEquals("x=y", referrer.getQueryParameter("source"));
        assertEquals("0", referrer.getQueryParameter("uid"));
    }

    @Test
    public void onlyACompleteReferrerIsCachedAndOnlyANumericInviterIsSent() throws Exception {
        File cached = new File(app().getFilesDir(), "referrer");
        Intent partial = new Intent("com.android.vending.INSTALL_REFERRER");
        // utm_source and source but no uid, so this referrer must not be written to the file.
        partial.putExtra("referrer", "utm_source%3Dshare%26source%3DMore");
        app().sendBroadcast(partial);
        // The condition is true at once; the call lets the broadcast be handled before the file is
        // checked.
        waitFor("the broadcast", 1, () -> true);
        assertFalse(cached.exists());

        SecureStore.setRegisterInfo(app(), "{\"auth_id\":1,\"auth_token\":2}");
        com.veltazo.lib.utils.SignalUtil.writeFile(cached.getPath(), "utm_source=share&source=More&uid=abc");
        int invites = server.invites.size();
        // uid abc is not numeric, so no invite reaches server.invites. The file written above
        // remains, and the 300 ms sleep leaves time for any background request before the count is
        // compared.
        SignalReceiver.handleReferrer(app(), "utm_source=share&source=More&uid=abc");
        Thread.sleep(300);
        assertTrue(cached.exists());
        assertEquals(invites, server.invites.size());
    }
}
