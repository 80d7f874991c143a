/*
 * Singleton bridge between Java callers and a native library loaded when the class is initialised.
 * startVpn stores the config, asks the platform for VPN consent, and starts the service at once
 * only if consent already exists; otherwise it returns the consent intent for the caller to
 * launch. The service later reads the stored config through getVpnConfig. testPing flattens Ping
 * objects into parallel arrays for the native side and copies the delays back.
 */
package com.veltazo.lib;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.model.VpnConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalHelper
{
    private static String TAG = "SignalHelper";
    /**
     * Created lazily under the class lock and never cleared here.
     */
    private static SignalHelper _instance;
    /**
     * Last config passed to startVpn, kept even while consent is still pending, so a service
     * started later can read it.
     */
    private VpnConfig _vpnConfig = null;

    static //加载native库
    {
        System.loadLibrary("channel");
    }

    public static SignalHelper getInstance()
    {
        synchronized (SignalHelper.class)
        {
            if (_instance == null)
                _instance = new SignalHelper();
        }

        return _instance;
    }

    private SignalHelper()
    {
    }

    /**
     * Excludes the given socket from the tunnel through the running service; does nothing when no
     * service instance exists.
     */
    private void protectFd(int fd)
    {
        if (SignalService.getInstance() != null)
        {
            SignalService.getInstance().protect(fd);
        }
    }

    public VpnConfig getVpnConfig()
    {
        return _vpnConfig;
    }

    public Intent startVpn(Context context, VpnConfig config)
    {
        _vpnConfig = config;
        // prepare returns null when consent is already granted; a non-null intent must be launched
        // by the caller before starting again.
        Intent i = VpnService.prepare(context);
        if (i == null)
        {
            Intent serviceIntent = new Intent(context, SignalService.class);
            context.startService(serviceIntent);
        }
        return i;
    }

    /**
     * Same as the two-argument form, but starts the given service class instead of SignalService.
     */
    public Intent startVpn(Context context, VpnConfig config, Class vpnServiceClass)
    {
        _vpnConfig = config;
        Intent i = VpnService.prepare(context);
        if (i == null)
        {
            Intent serviceIntent = new Intent(context, vpnServiceClass);
            context.startService(serviceIntent);
        }
        return i;
    }

    public void stopVpn()
    {
        disconnect();
    }

    public void testPing(List<Ping> pings, int[] ports, int times)
    {
        // Null or empty input returns early and leaves every Ping untouched.
        if (pings == null || pings.size() == 0 || ports == null || ports.length == 0)
            return;

        String[] ips = new String[pings.size()];
        String[] keys = new String[pings.size()];
        // Starts zeroed; the native call fills one delay per server at the same index, so
        // results[1] becomes pings.get(1).pingDelay.
        int[] results = new int[pings.size()];

        for (int i = 0; i < ips.length; i++)
        {
            ips[i] = pings.get(i).ip;
            keys[i] = pings.get(i).key;
        }
        sendPing(times, ips, keys, ports, results);

        for (int j = 0; j < results.length; j++)
        {
            pings.get(j).pingDelay = results[j];
        }
    }


    // 端口检测未实现，始终返回空表
    public Map<Integer, Integer> checkPort(String ip, int n_portStart, int n_portEnd)
    {
        return new HashMap<>();
    }


    /**
     * Arrays are parallel: ips[k] and keys[k] describe one server and results[k] receives its
     * measurement.
     */
    private native void sendPing(int times, String[] ips, String[] keys, int[] ports, int[] results);

    public native void connect(int tunFd, String ip, int[] providerPorts, long userId, long userToken, String uuid);

    public native boolean isConnecting();

    public native void disconnect();

    public native void setProto(boolean enableTcp, boolean enableUdp);

    public native long[] getStat();
}
