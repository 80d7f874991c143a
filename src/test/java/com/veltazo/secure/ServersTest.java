/*
 * Tests the server picker opened from the main screen's country icon. It covers the grouped rows,
 * the auto header, the toolbar refresh, the offline and unregistered cases, and the result sent
 * back to the main screen. openServices checks the started component before building it and drains
 * the main looper so the list is filled. A choice is seen through VpnManager's mode and current
 * server. The main screen reconnects only after receiveResult hands it RESULT_OK.
 */
package com.veltazo.secure;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.activity.ServicesActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * J4: choosing a server from the grouped list.
 */
public class ServersTest extends AppTestBase {

    @Test
    public void aRowSelectsItsGroupAndMainReconnectsThere() throws Exception {
        MainActivity activity = startMainScreen();
        ServicesActivity services = openServices(activity);
        ListView list = services.findViewById(R.id.list);
        // US New York, US Los Angeles, DE, JP and SG: the VIP server is left out.
        assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // Before any manual pick, the header shows the default service background color.
        assertEquals(color(services, R.color.color_default_service_bg), ((ColorDrawable) services.findViewById(R.id.header_layout).getBackground()).getColor());

        // The loop keeps the last JP row, counting past the header rows. If none is found it stays
        // -1, and the click below fails.
        int japan = -1;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if ("JP".equals(((Server) list.getAdapter().getItem(i)).getCountry())) {
                japan = i;
            }
        }
        // Choosing a row finishes the picker with RESULT_OK and sets manual mode.
        shadowOf(list).performItemClick(japan);
        assertTrue(services.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(services).getResultCode());
        assertEquals(VpnManager.MODE_MANUAL, VpnManager.peekInstance().getMode());

        // A null prepare result makes VpnService.prepare report that no consent is needed, so the
        // reconnect runs without a permission screen.
        ShadowVpnService.setPrepareResult(null);
        // The result is passed with an intent naming the same component that openServices
        // recorded.
        shadowOf(activity).receiveResult(new Intent(activity, ServicesActivity.class), Activity.RESULT_OK, null);
        VpnManager vpn = VpnManager.peekInstance();
        waitFor("the tunnel", 20, () -> vpn.isConnected() && "127.0.0.31".equals(vpn.getCurrentServer().server.getIp()));
    }

    @Test
    public void theHeaderPicksAutoAndTheToolbarIconRefreshesTheList() throws Exception {
        MainActivity activity = startMainScreen();
        // Manual mode is set first, so the header click below must change it to auto.
        VpnManager.peekInstance().setMode(VpnManager.MODE_MANUAL);
        ServicesActivity services = openServices(activity);
        SwipeRefreshLayout refreshLayout = services.findViewById(R.id.refresh_layout);

        services.findViewById(R.id.services_tb_refresh).performClick();
        // Refreshing is true right after the click and is awaited until it turns false.
        assertTrue(refreshLayout.isRefreshing());
        waitFor("the refreshed list", 10, () -> !refreshLayout.isRefreshing());
        // The stored refresh result is JSON, and its isSuccessed field is matched with the
        // spelling it has.
        assertTrue(SecureStore.getManualRefreshResult(services).contains("\"isSuccessed\":true"));

        services.findViewById(R.id.header_layout).performClick();
        assertTrue(services.isFinishing());
        assertEquals(VpnManager.MODE_AUTO, VpnManager.peekInstance().getMode());
    }

    @Test
    public void offlineRefreshSaysSoAndAnUnregisteredDeviceSeesTheIllegalPanel() throws Exception {
        MainActivity activity = startMainScreen();
        SecureStore.setRegisterInfo(activity, "");
        SecureStore.setIllegalCode(activity, 400);
        ServicesActivity services = openServices(activity);
        // A cleared registration together with illegal code 400 shows the illegal panel in place
        // of the list.
        assertEquals(View.VISIBLE, services.findViewById(R.id.illegal_user_layout).getVisibility());
        assertEquals(View.GONE, services.findViewById(R.id.list).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) services.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh ends with the no-network toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        services.findViewById(R.id.btn_refresh).performClick();
        assertEquals(services.getString(R.string.tip_no_network_desc), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the picker, checks that the recorded intent names ServicesActivity, and builds it from
     * that same intent. Tests can then both read its views and pass the intent back as a result.
     */
    private static ServicesActivity openServices(MainActivity activity) throws Exception {
        activity.findViewById(R.id.icon_country).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ServicesActivity.class.getName(), intent.getComponent().getClassName());
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return services;
    }

    /**
     * Uses the theme-less getColor, which returns the same int that ColorDrawable.getColor gives.
     */
    private static int color(Context context, int colorId) {
        return context.getResources().getColor(colorId);
    }
}
