/*
 * Orders servers by load-adjusted ping delay, lowest first, with negative delays last. A server
 * that is not running counts as load 100, which doubles its delay whatever the age; e.g. ping 80
 * becomes 160.
 */
package com.veltazo.secure.vpn.comparator;

import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.model.Server;

import java.util.Comparator;

public class ServerPingComparator implements Comparator<Server> {
    /**
     * Age in seconds, read once at construction, so one comparator ranks every pair with the same
     * age; a new instance is needed to see a newer age.
     */
    private long appAge;

    public ServerPingComparator(){
        appAge = ServerSelector.getAppAgeSeconds();
    }

    @Override
    public int compare(Server s1, Server s2) {
        return compareByPing(s1, s2);
    }

    public int compareByPing(Server s1, Server s2){
        int weight1 = s1.is_running() ? s1.getLoad() : 100;
        int weight2 = s2.is_running() ? s2.getLoad() : 100;

        float delay1 = ServerSelector.getAdjustedDelay(s1.getPingDelay(), weight1, appAge);
        float delay2 = ServerSelector.getAdjustedDelay(s2.getPingDelay(), weight2, appAge);
        if (delay1 < 0 && delay2 < 0){
            return 0;
        }else if (delay1 > 0 && delay2 < 0){
            return -1;
        }else if (delay1 < 0 && delay2 > 0){
            return 1;
        }else{
            if (delay1 > delay2)
                return 1;
            else if (delay1 < delay2)
                return -1;

            return 0;
        }
    }
}
