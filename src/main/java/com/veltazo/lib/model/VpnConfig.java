/*
 * Mutable value object filled in by the caller and read by the service worker to build the tunnel
 * and start the native connection. Both lists start empty rather than null.
 */
package com.veltazo.lib.model;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public class VpnConfig
{
    public long userId;
    public long userToken;
    public String host;
    public String key;
    public int[] ports;
    public int mtu;
    public String sessionName;
    public PendingIntent configIntent;
    /**
     * Package names excluded from the tunnel on API 21 and above; entries that fail are skipped.
     */
    public List<String> blackList = new ArrayList<>();
    public List<String> dnsServers = new ArrayList<>();

    @Override
    public String toString()
    {
        return "VpnConfig{" +
                "userId=" + userId +
                ", userToken=" + userToken +
                ", host='" + host + '\'' +
                ", key='" + key + '\'' +
                ", ports=" + ports +
                ", mtu=" + mtu +
                ", sessionName='" + sessionName + '\'' +
                ", configIntent=" + configIntent +
                ", blackList=" + blackList +
                ", dnsServers=" + dnsServers +
                '}';
    }
}
