/*
 * Runs a whole first start against the test server of AppTestBase and checks what it leaves
 * behind. That covers stored registration with code 200, a cached list, and ping results that
 * match each server's running flag. It also covers the default labels, the current check step, and
 * a single start analytics event, and it ends by saving a picture of the main screen.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * J1: a new user starts the app on the server stand-in.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startRegistersFetchesAndPingsThenShowsTheMainScreen() throws Exception {
        MainActivity activity = startMainScreen();

        assertNotNull(SecureStore.getRegisterInfo(activity));
        assertEquals(200, SecureStore.getIllegalCode(activity));
        assertTrue(new File(activity.getFilesDir(), "cache_server_0").exists());
        for (Server server : VpnManager.peekInstance().getServiceList().getServer()) {
            // Running servers must have a delay of 0 or more and stopped ones must not; the IP
            // names the server that fails.
            assertEquals(server.getIp(), server.is_running(), server.getPingDelay() >= 0);
        }
        assertEquals("Auto", ((TextView) activity.findViewById(R.id.vpn_area_name)).getText().toString());
        assertEquals("v 1.0.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        String step = ((TextView) activity.findViewById(R.id.tip_text)).getText().toString();
        // The tip may show any of the three check stages, and the assertion message carries the
        // text actually found.
        assertTrue(step, Arrays.asList(activity.getString(R.string.label_check_dns), activity.getString(R.string.label_detect_server_signal),
                activity.getString(R.string.label_detect_server_speed)).contains(step));
        // analytics() entries carry the "agent " prefix that com.a.a.b writes before each event
        // id; exactly one app_0_start must have been logged.
        assertEquals(1, analytics().stream().filter(message -> message.startsWith("agent app_0_start")).count());

        View ring = activity.findViewById(R.id.vpn_dash_progress);
        View areaName = activity.findViewById(R.id.vpn_area_name);
        // Waits until both views reach alpha 1 before checking that they are shown.
        waitFor("the ring and the area name", 2, () -> ring.getAlpha() == 1f && areaName.getAlpha() == 1f);
        assertTrue(ring.isShown() && areaName.isShown());

        View decor = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size into an ARGB bitmap and writes it as PNG (the
        // 100 quality is ignored for PNG); nothing asserts on the file.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
