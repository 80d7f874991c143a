/*
 * Exercises the app's background monitoring against the fake server. It checks that a tunnel the
 * engine dropped is restarted, that stalled traffic on a dead server moves to the other server of
 * its region, and that the periodic check marks the device banned when neither the list nor any
 * server answers. Private members are reached by reflection through the field helpers. Renaming
 * monitorThread, checkRunning or updateStat therefore breaks these tests at run time, not at
 * compile time.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.service.AppService;
import com.veltazo.secure.vpn.VpnManager;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * J15: AppService's monitor and the periodic check of ProcessService.
 */
public class MonitorTest extends AppTestBase {

    @Test
    public void aDroppedTunnelIsRestarted() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        // The last hello before the drop is kept, because the restarted tunnel must send the same
        // one.
        String before = server.tunnelHellos.get(server.tunnelHellos.size() - 1);
        int hellos = server.tunnelHellos.size();

        // The engine loses its connection while the app still says connected.
        SignalHelper.getInstance().disconnect();
        // The monitor looks every ten seconds of its own clock.
        waitFor("the restart", 120, () -> SignalService.isConnected() && server.tunnelHellos.size() > hellos);
        assertEquals(before, server.tunnelHellos.get(server.tunnelHellos.size() - 1));
        assertTrue(VpnManager.peekInstance().isConnected());

        // The monitor ends with its service.
        AppService service = AppService.getInstance();
        // onDestroy is called directly, and the monitor thread must notice it and stop on its own.
        service.onDestroy();
        waitFor("the monitor to end", 3, () -> !service.isMonitorAlive());
    }

    @Test
    public void stalledTrafficOnADeadServerSwitchesWithinItsRegion() throws Exception {
        MainActivity activity = startMainScreen();
        VpnManager vpn = VpnManager.peekInstance();
        chooseServer(vpn, "127.0.0.11");
        connect(activity);
        assertEquals("127.0.0.11", vpn.getCurrentServer().server.getIp());

        // The server stops answering while the client still holds the tunnel. The finally block
        // starts it again for the tests that follow.
        server.stopVpnServer("127.0.0.11");
        try {
            Object monitor = field(AppService.getInstance(), "monitorThread");
            // updateStat takes the monitor's tick value as an argument, so calling it directly
            // replaces waiting for real ticks.
            Method updateStat = monitor.getClass().getDeclaredMethod("updateStat", long.class);
            updateStat.setAccessible(true);
            // Ticks 30, 40 and 50 without traffic: each finds hello.txt unanswered.
            for (long tick = 30; tick <= 50; tick += 10) {
                updateStat.invoke(monitor, tick);
                // checkRunning is static, so it is read with a null target. Each tick's check must
                // finish before the next tick, so every tick starts a check of its own.
                waitFor("the check", 10, () -> !(Boolean) field(null, AppService.class, "checkRunning"));
            }
            waitFor("the switch", 20, () -> vpn.isConnected() && "127.0.0.12".equals(vpn.getCurrentServer().server.getIp()));
        } finally {
            server.startVpnServer("127.0.0.11");
        }
    }

    @Test
    public void theHourlyCheckBansWhenTheListFailsAndNoServerAnswers() throws Exception {
        MainActivity activity = startMainScreen();
        runStartedServices();
        // An unregistered device gets no list; the cached one holds only servers that are down.
        SecureStore.setRegisterInfo(activity, "");
        // The cache has the same JSON shape as a list reply: a config with tcp ports and a server
        // array.
        String cache = "{\"config\":{\"tcp\":[4443]},\"server\":[{\"ip\":\"127.0.0.22\",\"country\":\"DE\",\"obs_key\":\"k\"}]}";
        com.veltazo.lib.utils.SignalUtil.writeFile(new File(activity.getFilesDir(), "cache_server_0").getPath(), cache);
        assertTrue(!SecureStore.isBanned(activity));

        // The screen-on broadcast starts the check here, so the test need not wait for the hourly
        // timer.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("the check", 20, () -> SecureStore.isBanned(activity));
        // A ban also records a non-zero check time and the country code that was looked up.
        assertNotEquals(0, SecureStore.getGfwCheckTime(activity));
        assertEquals("US", SecureStore.getIpApiCountryCode(activity));
    }

    /**
     * Reads from the target's runtime class, so it finds only fields declared there and not
     * inherited ones.
     */
    private static Object field(Object target, String name) throws Exception {
        return field(target, target.getClass(), name);
    }

    /**
     * A static field is read by passing a null target together with its declaring class.
     */
    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
