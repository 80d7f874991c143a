/*
 * Shared base for the app tests. One local server starts per JVM run, and its base URL is
 * published through a system property. Each test drives the app with waitFor, which advances the
 * paused main looper in 100 ms slices and hands queued service starts to runStartedServices.
 * Helpers built on waitFor open the main screen, connect, hold a connectivity check on a local
 * socket, and read dialogs and analytics logs. After each test, resetApp closes the signal link,
 * clears the static singletons and task-thread flags, and restores the uncaught-exception handler,
 * so the next test starts like a fresh launch.
 */
package com.veltazo.secure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.service.AppService;
import com.veltazo.secure.service.ProcessService;
import com.veltazo.secure.service.SecureService;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnStatus;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;
import com.veltazo.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the server stand-in, started once per run. Robolectric
 * does not start services, so {@link #runStartedServices()} does the host's part; the app's own
 * singletons and thread flags are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so the one server is shared by every test class in the run.
     */
    protected static StandInServer server;
    /** The controller of the main screen that startMainScreen opened. */
    protected static ActivityController<MainActivity> mainScreen;
    /**
     * Live service instances keyed by class name, so repeated start commands reach the same
     * instance; the map is emptied after each test.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Captured before any app code runs, so resetApp can reinstate it after the application
     * replaces the default handler.
     */
    private static Thread.UncaughtExceptionHandler originalHandler;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs once per class, and the null check keeps it to one server and one
        // saved handler for the whole run.
        if (server == null) {
            originalHandler = Thread.getDefaultUncaughtExceptionHandler();
            server = new StandInServer(new File("stubs/server/data"));
            // Port 0 lets the system pick a free port, and getBaseUrl then carries that port.
            server.start(0);
        }
        // Set on every class, not only the first, so the property is present before any test
        // builds the app.
        System.setProperty("stubs.server.url", server.getBaseUrl());
    }

    protected static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper task by task, in steps of 100 ms of its clock, starting the services the
     * app asks for between tasks as the host would, until the condition holds; background threads
     * run meanwhile. Animation frames advance the clock as Robolectric's Choreographer does. Fails
     * after the given number of seconds of the looper's clock.
     */
    protected static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One pass per 100 ms slice, so seconds × 10 passes; for example, 20 seconds allows 200
        // slices of looper time.
        for (int step = 0; step < seconds * 10; step++) {
            long end = SystemClock.uptimeMillis() + 100;
            // A zero next-task time means nothing is queued. Tasks due within this slice run one
            // at a time, so a service start queued by one task is served before the next task
            // runs.
            while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end) {
                looper.runOneTask();
                runStartedServices();
            }
            // If the tasks did not carry the clock to the slice end, idling moves it there and
            // runs anything that falls due meanwhile.
            if (SystemClock.uptimeMillis() < end) {
                looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
            }
            // Idling may have queued further service starts, which must run before the condition
            // is read.
            runStartedServices();
            if (condition.call()) {
                return;
            }
            // A real 20 ms sleep gives background threads time to post their results, since
            // advancing the looper clock does not move them.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lets the remote-config fetch from the stand-in complete, as it does right after start.
     */
    protected static void awaitRemoteConfig() throws Exception {
        // Done once the ad config's default signal URL equals this server's base URL, meaning the
        // fetched values are in place.
        waitFor("remote config", 10,
                () -> AdConfigManager.getInstance().getSignalUrlJson().optString("default").equals(server.getBaseUrl()));
    }

    /**
     * Starts the app as a user would and waits until the splash has given way to the main screen.
     */
    protected static MainActivity startMainScreen() throws Exception {
        awaitRemoteConfig();
        return openMainScreen();
    }

    /**
     * Launches the main screen and waits until the splash has given way to it.
     */
    protected static MainActivity openMainScreen() throws Exception {
        // setup() takes the activity through create, start and resume. The controller is kept in
        // mainScreen so tests can later pause, stop or restart the same screen.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainScreen.get();
        // Up to 30 seconds, for the splash layout to turn GONE.
        waitFor("the splash to end", 30, () -> activity.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Connects from the main screen with the VPN consent already given, and waits for the tunnel.
     */
    protected static void connect(MainActivity activity) throws Exception {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is requested.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect).performClick();
        VpnManager vpn = VpnManager.peekInstance();
        // Both the connected flag and the CONNECTED status must hold, since either alone can be
        // true while the connect is still settling.
        waitFor("the tunnel", 20, () -> vpn.isConnected() && vpn.getStatus() == VpnStatus.CONNECTED);
    }

    /**
     * Chooses the listed server of this address, as a row of the server list does.
     */
    protected static void chooseServer(VpnManager vpn, String ip) {
        vpn.setMode(VpnManager.MODE_MANUAL);
        VpnServer chosen = new VpnServer();
        for (Server listed : vpn.getServiceList().getServer()) {
            // If several listed servers share the address, the last one wins; if none match,
            // chosen.server stays null.
            if (listed.getIp().equals(ip)) chosen.server = listed;
        }
        vpn.setCurrentServer(chosen);
    }

    /**
     * Starts a connect whose check asks the given listener, which holds the request; returns the
     * request once the check has sent it.
     */
    protected static Socket connectWithHeldCheck(MainActivity activity, ServerSocket silent) throws Exception {
        // A ping success time of 0 rules out a quick connect, so the click goes through the ping
        // check.
        SecureStore.setPingSuccessTime(activity, 0);
        // Replaces the ping URL list by reflection with the single local listener, so the check's
        // HTTP request arrives on that socket.
        setField(AdConfigManager.getInstance(), "pingUrlJson",
                new JSONObject("{\"ping_url\":[\"http://127.0.0.1:" + silent.getLocalPort() + "/\"]}"));
        // A 10 ms accept timeout lets each waitFor poll return false instead of blocking the
        // looper.
        silent.setSoTimeout(10);
        // A one-element array, because the lambda can only capture an effectively final variable.
        Socket[] check = new Socket[1];
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect).performClick();
        waitFor("the check", 10, () -> {
            try {
                check[0] = silent.accept();
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            }
        });
        // The accepted socket comes back unanswered. The caller keeps the request hanging, or
        // closes it to make the check fail.
        return check[0];
    }

    /**
     * The messages the analytics stand-ins logged.
     */
    protected static List<String> analytics() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandInAnalytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void setField(Object target, String fieldName, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The latest shown dialog of this class that is still showing, or null.
     */
    protected static <T extends Dialog> T showingDialog(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards, so the latest still-showing match wins
        // over older ones.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /**
     * Does the host's part for each service the app asked to start: a service runs as one instance
     * that gets each start command, until it stops itself.
     */
    protected static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every queued start, including starts queued by the services handled in this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // ProcessService is built as an IntentService and its intent is handled at once; no
            // instance is kept for it.
            if (name.equals(ProcessService.class.getName())) {
                Robolectric.buildIntentService(ProcessService.class, intent).create().handleIntent();
                continue;
            }
            // Called directly: a service controller would idle the main looper after each call.
            Service service = services.get(name);
            // A new instance is made when none exists or the kept one called stopSelf, and the
            // stopped one gets onDestroy first.
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                if (service != null) {
                    service.onDestroy();
                }
                // Every class name other than SecureService is built as an AppService.
                service = name.equals(SecureService.class.getName())
                        ? Robolectric.buildService(SecureService.class, intent).get()
                        : Robolectric.buildService(AppService.class, intent).get();
                service.onCreate();
                services.put(name, service);
            }
            // Flags 0 and start id 1 on every call, whatever the number of earlier starts.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * The previous test's main screen marked the app list scanned; a new start begins without.
     */
    @Before
    public void prepareHost() throws Exception {
        setStatic("com.veltazo.secure.app.AppManager", "scanned", false);
    }

    @After
    public void resetApp() throws Exception {
        // Kept instances are dropped without onDestroy.
        services.clear();
        SignalHelper.getInstance().disconnect();
        // Waits up to 100 × 20 ms, two seconds, for the link to close before its singleton is
        // cleared.
        for (int i = 0; i < 100 && SignalService.isConnected(); i++) {
            Thread.sleep(20);
        }
        setStatic("com.veltazo.lib.SignalService", "_instance", null);
        setStatic("com.veltazo.secure.service.AppService", "running", false);
        setStatic("com.veltazo.secure.service.AppService", "checkRunning", false);
        setStatic("com.veltazo.secure.service.AppService", "instance", null);
        setStatic("com.veltazo.secure.vpn.VpnManager", "instance", null);
        setStatic("com.veltazo.secure.helper.VpnNotification", "instance", null);
        setStatic("com.selbelix.library.ad.AdConfigManager", "instance", null);
        setStatic("com.selbelix.library.ad.AdManager", "adPlacements", null);
        setStatic("com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance", null);
        // A thread still running would broadcast into the next test's start, before its app exists.
        for (String thread : new String[]{"net.task.ServerListRefreshThread", "net.task.CheckUpdateThread",
                "net.task.FeedbackResendThread", "net.task.InviteThread", "app.task.CacheWriteThread"}) {
            // Each task class keeps a static running flag. It is polled for up to two seconds and
            // then forced false whether or not the thread ended.
            Field running = Class.forName("com.veltazo.secure." + thread).getDeclaredField("running");
            running.setAccessible(true);
            for (int i = 0; i < 100 && (Boolean) running.get(null); i++) {
                Thread.sleep(20);
            }
            running.set(null, false);
        }
        setStatic("com.veltazo.secure.net.task.ServerListRefreshThread", "refreshing", false);
        setStatic("com.veltazo.secure.net.task.ServerListRefreshThread", "pending", false);
        setStatic("com.veltazo.secure.app.BaseApplication", "defaultHandler", null);
        // Goes after clearing the application's saved handler, so the next test starts with the
        // handler captured before the first server start.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    protected static void setStatic(String className, String fieldName, Object value) throws Exception {
        // Loads the class by name, so private or package-level statics can be reset without
        // importing their classes.
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
