/*
 * Pins ServerSelector's choices. The grouped list keeps one fastest server per country and area
 * and leaves out VIP servers. findBestServer stays inside the current server's group and ranks by
 * delay weighted by load, and, as the list ages, by time since the last refresh. The server and
 * response builders are shared with the adapter and VPN manager tests.
 */
package com.veltazo.secure.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.veltazo.secure.AppTestBase;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.model.Server;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The choices the server list and the connect rest on.
 */
public class ServerSelectorTest extends AppTestBase {

    /**
     * Sets only the fields the selector rules read; the IP doubles as a label in assertions.
     */
    public static Server server(String country, String area, String ip, int delay, int load, boolean running, boolean vip) {
        Server server = new Server();
        server.setCountry(country);
        server.setArea(area);
        server.setIp(ip);
        server.setPingDelay(delay);
        server.setLoad(load);
        server.setIs_running(running);
        server.setIs_vip(vip);
        return server;
    }

    public static ServiceListResponse response(Server... servers) {
        ServiceListResponse response = new ServiceListResponse();
        // Copied into an ArrayList so the list can grow or shrink; Arrays.asList alone is
        // fixed-size.
        response.setServer(new ArrayList<>(Arrays.asList(servers)));
        return response;
    }

    @Test
    public void theGroupedListHasTheFastestOfEachAreaWithoutVipServers() {
        Server nySlow = server("US", "New York", "1", 80, 0, true, false);
        Server nyFast = server("US", "New York", "2", 40, 0, true, false);
        Server la = server("US", "Los Angeles", "3", 100, 0, true, false);
        Server deDown = server("DE", "", "4", -1, 0, true, false);
        Server de = server("DE", "", "5", 60, 0, true, false);
        Server vip = server("GB", "London", "6", 10, 0, true, true);

        List<Server> grouped = ServerSelector.getGroupedServers(response(nySlow, nyFast, la, deDown, de, vip));
        // New York keeps 40 over 80, DE keeps 60 over the unreachable -1, and VIP London is left
        // out. The groups come out by delay 40, 60, 100, and DE with an empty area forms one group
        // for its country.
        assertEquals(Arrays.asList(nyFast, de, la), grouped);
    }

    @Test
    public void theBestServerStaysInItsGroupAndWeighsLoad() {
        // A fresh list: the delay counts with its load only.
        SecureStore.setVpnRefreshSucceedTime(app(), System.currentTimeMillis());
        Server busy = server("US", "New York", "1", 50, 90, true, false);
        Server quiet = server("US", "New York", "2", 60, 10, true, false);
        Server stopped = server("US", "New York", "3", 20, 0, false, false);
        // elsewhere has the lowest delay but another area, so it only wins when the current server
        // names no area.
        Server elsewhere = server("US", "Los Angeles", "4", 5, 0, true, false);
        ServiceListResponse list = response(busy, quiet, stopped, elsewhere);

        // 50 * 1.9 = 95 and 60 * 1.1 = 66; a stopped server weighs as fully loaded: 20 * 2 = 40.
        assertSame(stopped, ServerSelector.findBestServer(server("US", "New York", "9", 0, 0, true, false), list));
        stopped.setPingDelay(40);
        // At 40 the stopped server weighs 40 * 2 = 80, above quiet's 60 * 1.1 = 66, so quiet wins.
        assertSame(quiet, ServerSelector.findBestServer(server("US", "New York", "9", 0, 0, true, false), list));
        // Without an area every server of the country competes.
        assertSame(elsewhere, ServerSelector.findBestServer(server("US", "", "9", 0, 0, true, false), list));
        // Half an hour after the last refresh a delay counts double; a quarter of an hour, 1.5 times.
        assertEquals(150f, ServerSelector.getAdjustedDelay(100, 0, 900), 0.01f);
    }
}
