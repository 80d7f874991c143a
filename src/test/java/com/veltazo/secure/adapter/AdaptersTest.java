/*
 * Drives ServerListAdapter and AppListAdapter directly, without an activity, building rows into a
 * throwaway FrameLayout. The server test maps ping delays to signal icons. It also checks that
 * only rows in the current manual server's group get the highlight colour, and that the background
 * listener is called once. The app test checks that the switches edit, in place, the caller's own
 * set of packages that bypass the VPN.
 */
package com.veltazo.secure.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltazo.lib.utils.model.AppInfo;
import com.veltazo.secure.AppTestBase;
import com.veltazo.secure.R;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.veltazo.secure.vpn.ServerSelectorTest.response;
import static com.veltazo.secure.vpn.ServerSelectorTest.server;

/**
 * The rules of the server and app lists.
 */
public class AdaptersTest extends AppTestBase {

    @Test
    public void serverRowsShowSignalBandsAndHighlightTheChosenGroup() {
        VpnManager vpn = VpnManager.getInstance(app());
        // Pairs by index: 50 to signal05, 120 to 04, 200 to 03, 400 to 02, and both 800 and -1 to
        // signal01; the exact band edges between these values are not tested.
        int[] delays = {50, 120, 200, 400, 800, -1};
        int[] icons = {R.drawable.img_signal05, R.drawable.img_signal04, R.drawable.img_signal03,
                R.drawable.img_signal02, R.drawable.img_signal01, R.drawable.img_signal01};
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < delays.length; i++) {
            // Each IP is the row's index as text, so the check finds its expected icon and colour
            // whatever order the adapter keeps.
            servers.add(server("C" + i, "Area", String.valueOf(i), delays[i], 0, true, false));
        }
        vpn.setMode(VpnManager.MODE_MANUAL);
        VpnServer current = new VpnServer();
        // The current server shares only country C2 and area with the list entry, not its IP, so
        // the highlight goes by group, not by exact server.
        current.server = server("C2", "Area", "x", 0, 0, true, false);
        vpn.setCurrentServer(current);
        final int[] highlightReports = {0};

        ServerListAdapter adapter = new ServerListAdapter(app());
        // Counts calls of the background-change listener; with one highlighted row it must end at
        // 1.
        adapter.setItemBackgroundChangeListener(() -> highlightReports[0]++);
        adapter.setResponse(response(servers.toArray(new Server[0])));
        FrameLayout parent = new FrameLayout(app());
        for (int i = 0; i < adapter.getCount(); i++) {
            Server server = (Server) adapter.getItem(i);
            View row = adapter.getView(i, null, parent);
            int index = Integer.parseInt(server.getIp());
            ImageView signal = row.findViewById(R.id.img_signal);
            // getCreatedFromResId gives the resource the drawable was loaded from, so the icon is
            // compared by id.
            assertEquals(server.getIp(), icons[index], shadowOf(signal.getDrawable()).getCreatedFromResId());
            int background = ((ColorDrawable) row.findViewById(R.id.item_layout).getBackground()).getColor();
            // Only index 2, country C2, gets color_default_service_bg; every other row must be
            // white.
            int expected = app().getResources().getColor(index == 2 ? R.color.color_default_service_bg : R.color.color_white);
            assertEquals(server.getIp(), expected, background);
        }
        assertEquals(1, highlightReports[0]);
    }

    @Test
    public void appSwitchesEditTheSetOfAppsThatBypassTheVpn() {
        // The set holds packages that bypass the VPN; the adapter edits this same set, so the test
        // reads it afterwards.
        Set<String> off = new HashSet<>(Arrays.asList("b"));
        List<Boolean> reports = new ArrayList<>();
        AppListAdapter adapter = new AppListAdapter(app(), null);
        adapter.setOnItemStatusChangeListener(reports::add);
        adapter.setData(Arrays.asList(new AppInfo("a", "A", null), new AppInfo("b", "B", null)), off);
        FrameLayout parent = new FrameLayout(app());

        AppListAdapter.AppHolder first = adapter.createAppHolder(parent, 0);
        adapter.bindAppHolder(first, 0);
        AppListAdapter.AppHolder second = adapter.createAppHolder(parent, 0);
        adapter.bindAppHolder(second, 1);
        ImageView firstSwitch = first.itemView.findViewById(R.id.app_switch);
        // a is not in the set, so its switch shows on.
        assertEquals(R.drawable.img_notification_switch_on, shadowOf(firstSwitch.getDrawable()).getCreatedFromResId());

        // Each click toggles membership: a is added and b removed, and the listener gets true then
        // false, matching whether the app is now in the set.
        firstSwitch.performClick();
        second.itemView.findViewById(R.id.app_switch).performClick();
        assertEquals(new HashSet<>(Arrays.asList("a")), off);
        assertEquals(Arrays.asList(true, false), reports);

        // false puts every listed package in the set and true empties it, so "checked" means the
        // app goes through the VPN.
        adapter.setAllChecked(false);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), off);
        adapter.setAllChecked(true);
        assertTrue(off.isEmpty());
    }
}
