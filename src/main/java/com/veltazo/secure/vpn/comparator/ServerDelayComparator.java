/*
 * Orders servers by raw ping delay, lowest first, with negative delays placed after positive ones
 * and two negative delays treated as equal.
 */
package com.veltazo.secure.vpn.comparator;

import com.veltazo.secure.vpn.model.Server;

import java.util.Comparator;

public final class ServerDelayComparator implements Comparator<Server> {

    @Override
    public int compare(Server s1, Server s2) {
        return compareByDelay(s1, s2);
    }

    public int compareByDelay(Server s1, Server s2){
        float delay1 = s1.getPingDelay();
        float delay2 = s2.getPingDelay();

        // A delay of exactly zero falls through to the plain numeric comparison.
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
