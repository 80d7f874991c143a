/*
 * Ranks wrapped servers by load-adjusted delay like ServerPingComparator, with negative delays
 * last, but breaks ties, where both delays are negative or the adjusted delays are equal, in
 * favour of country us compared case-insensitively. Each wrapper's server and that server's
 * country must be non-null.
 */
package com.veltazo.secure.vpn.comparator;

import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.Comparator;

public final class VpnServerComparator implements Comparator<VpnServer> {
    private long appAge;

    /**
     * The app age is fixed here for every comparison this instance makes.
     */
    public VpnServerComparator(){
        appAge = ServerSelector.getAppAgeSeconds();
    }

    @Override
    public int compare(VpnServer s1, VpnServer s2) {
        return compareByPing(s1, s2);
    }

    public int compareByPing(VpnServer s1, VpnServer s2){
        int weight1 = s1.server.is_running() ? s1.server.getLoad() : 100;
        int weight2 = s2.server.is_running() ? s2.server.getLoad() : 100;

        float delay1 = ServerSelector.getAdjustedDelay(s1.server.getPingDelay(), weight1, appAge);
        float delay2 = ServerSelector.getAdjustedDelay(s2.server.getPingDelay(), weight2, appAge);
        if (delay1 < 0 && delay2 < 0){
            // Example: two servers with negative delays in DE and US put the US one first, while
            // two in the same country, or in two other countries, tie.
            return s1.server.getCountry().equalsIgnoreCase(s2.server.getCountry()) ? 0 : s1.server.getCountry().equalsIgnoreCase("us") ? -1 : s2.server.getCountry().equalsIgnoreCase("us") ? 1 : 0;
        }else if (delay1 < 0 && delay2 > 0){
            return 1;
        }else if (delay1 > 0 && delay2 < 0){
            return -1;
        }else{
            if (delay1 < delay2) {
                return -1;
            }else if (delay1 == delay2) {
                return s1.server.getCountry().equalsIgnoreCase(s2.server.getCountry()) ? 0 : s1.server.getCountry().equalsIgnoreCase("us") ? -1 : s2.server.getCountry().equalsIgnoreCase("us") ? 1 : 0;
            }
            return 1;
        }
    }
}
