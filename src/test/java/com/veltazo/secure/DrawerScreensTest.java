/*
 * Drives the screens reached from the main screen's drawer: the per-app bypass list, the settings
 * with about and privacy pages, and the FAQ. Robolectric only records the activities a click
 * starts and never launches them, so each test builds the started activity itself from the
 * recorded intent. Results go back by handing that intent to receiveResult on the main activity.
 * Work off the main thread is awaited with waitFor, never assumed done.
 */
package com.veltazo.secure;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.veltazo.lib.SignalHelper;
import com.veltazo.secure.activity.AboutActivity;
import com.veltazo.secure.activity.AppListActivity;
import com.veltazo.secure.activity.FaqActivity;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.activity.PrivacyActivity;
import com.veltazo.secure.activity.SettingActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.vpn.VpnManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/**
 * J5 to J7: the screens the drawer opens.
 */
public class DrawerScreensTest extends AppTestBase {

    @Test
    public void appsSwitchedOffBypassTheReconnectedVpn() throws Exception {
        // Exactly two packages are installed before the main screen starts, so the wait below can
        // end on a child count of two.
        install("com.example.chat", "Chat");
        install("com.example.game", "Game");
        MainActivity activity = startMainScreen();
        connect(activity);

        activity.findViewById(R.id.menu_vpn_setting).performClick();
        // Only the intent of the recorded start is kept, so the same object can be handed back
        // unchanged to receiveResult below.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppListActivity appList = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        RecyclerView list = appList.findViewById(R.id.app_list);
        waitFor("the apps", 5, () -> list.getChildCount() == 2);
        assertEquals("Chat", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());

        // One click on the first row's switch turns that app off. The stored set then equals a
        // singleton of its package, so a click adds exactly one entry.
        list.getChildAt(0).findViewById(R.id.app_switch).performClick();
        assertEquals(Collections.singleton("com.example.chat"), SecureStore.getDisabledAppList(appList));
        appList.finish();
        // Finishing records RESULT_OK, and the main screen is given that result below.
        assertEquals(Activity.RESULT_OK, shadowOf(appList).getResultCode());

        // The hello count is read before the result is delivered, so the wait can tell a new
        // tunnel handshake from the one made by connect.
        int hellos = server.tunnelHellos.size();
        // The reconnect is awaited only after this result reaches the main screen.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        VpnManager vpn = VpnManager.peekInstance();
        waitFor("the reconnect", 20, () -> server.tunnelHellos.size() > hellos && vpn.isConnected());
        // The switched-off package is in the new config's blackList and the other is not, so the
        // bypass is kept per app.
        assertTrue(SignalHelper.getInstance().getVpnConfig().blackList.contains("com.example.chat"));
        assertFalse(SignalHelper.getInstance().getVpnConfig().blackList.contains("com.example.game"));
    }

    @Test
    public void settingsStoreTheirSwitchesAndLeadToAboutAndPrivacy() throws Exception {
        MainActivity activity = startMainScreen();
        connect(activity);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id -1 must be posted before the settings open. The later null
        // check then shows that the switch removed it, not that it never came.
        waitFor("the notification", 60, () -> shadowOf(notifications).getNotification(-1) != null);

        activity.findViewById(R.id.menu_setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Switch updates = settings.findViewById(R.id.setting_updates_switch);
        assertTrue(updates.isChecked());
        updates.performClick();
        assertTrue(SecureStore.isUpdateSwitchShown(settings));
        // Turning the notification switch off both clears the stored flag and removes the posted
        // notification. The next two assertions check this at once, without waiting.
        settings.findViewById(R.id.setting_notification_switch).performClick();
        assertFalse(SecureStore.isNetSpeedNotificationShown(settings));
        assertNull(shadowOf(notifications).getNotification(-1));

        settings.findViewById(R.id.setting_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The version text is compared whole, so a change to its wording or to the version name
        // fails here.
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_privacy).performClick();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        WebView page = privacy.findViewById(R.id.privacy_webview);
        // Only the URL of the bundled asset page is checked, because the shadow WebView records
        // loads without rendering them.
        assertEquals("file:///android_asset/privacy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theFaqListsTheConfiguredQuestionsAndTogglesAnswers() throws Exception {
        MainActivity activity = startMainScreen();
        activity.findViewById(R.id.menu_faq).performClick();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = faq.findViewById(R.id.faq_list);
        // Four questions are configured, so the wait ends once four rows are laid out.
        waitFor("the questions", 2, () -> list.getChildCount() == 4);
        View first = list.getChildAt(0);
        assertEquals("What does this app do?", ((TextView) first.findViewById(R.id.faq_title)).getText().toString());

        View answer = first.findViewById(R.id.faq_answer);
        first.findViewById(R.id.faq_title).performClick();
        // Visibility alone could pass before layout gives the answer a height, so the wait needs
        // both.
        waitFor("the answer", 2, () -> answer.getVisibility() == View.VISIBLE && answer.getHeight() > 0);
        // Closing goes through the icon and opening through the title, so both tap targets are
        // covered.
        first.findViewById(R.id.faq_icon).performClick();
        waitFor("the answer to close", 2, () -> answer.getVisibility() == View.GONE);

        // Open again, then bound to another question: the row shows that answer closed.
        first.findViewById(R.id.faq_title).performClick();
        waitFor("the answer", 2, () -> answer.getVisibility() == View.VISIBLE && answer.getHeight() > 0);
        // Rebinding the same holder to position 1 acts like recycling. The answer must come out
        // GONE because the open state belonged to question 0, not to the row view.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(first), 1);
        assertEquals(View.GONE, answer.getVisibility());
    }

    /**
     * Registers a fake package with the shadow package manager. The label is set as
     * nonLocalizedLabel so loadLabel returns it without string resources. The name is set on both
     * PackageInfo and ApplicationInfo, since lookups can go through either.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
