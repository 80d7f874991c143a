/*
 * VPN service that builds the tunnel interface on a background thread and hands its file
 * descriptor to the native connect in SignalHelper. onStartCommand starts at most one worker. The
 * worker configures the interface from the config stored by SignalHelper.startVpn. When the
 * worker's loop returns, it posts to the main thread to clear itself and stop the service. Revoke,
 * destroy and worker exit all go through close. The static instance lets other code call protect
 * and check isConnected.
 */
package com.veltazo.lib;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.veltazo.lib.model.VpnConfig;

public class SignalService extends VpnService
{
    private static String TAG = "SignalService";
    /**
     * Set in onCreate and cleared in close; null means no live service.
     */
    private static SignalService _instance;
    private VpnThread _thread;
    private Handler _handler;

    public static SignalService getInstance()
    {
        return _instance;
    }

    public static boolean isConnected()
    {
        // True only while the worker thread is alive; the thread ends once loop returns.
        return _instance != null && _instance._thread != null && _instance._thread.isAlive();
    }

    @Override
    public void onCreate()
    {
        _instance = this;
        // Created in onCreate, so runnables posted from the worker run on the main thread.
        _handler = new Handler();
        _thread = null;

        super.onCreate();
    }

    @Override
    public void onRevoke()
    {
        close();
        super.onRevoke();
    }

    @Override
    public void onDestroy()
    {
        close();
        super.onDestroy();
    }

    protected void close()
    {
        // The null check stops a second call from disconnecting again, for example onDestroy
        // running after a revoke has already closed.
        if (_instance != null)
        {
            SignalHelper.getInstance().disconnect();
            _instance = null;
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Repeated start requests reuse the running worker instead of opening a second tunnel.
        if (_thread == null)
        {
            _thread = new VpnThread();
            _thread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class VpnThread extends Thread
    {
        @Override
        public void run()
        {
            loop();

            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before close so a later start command can create a fresh worker.
                    _thread = null;
                    close();
                }
            });
        }

        private void loop()
        {
            // Consent may have been revoked since startVpn; without it the worker ends and the
            // service closes.
            Intent i = VpnService.prepare(SignalService.this);
            if (i != null)
                return;
            VpnConfig config = SignalHelper.getInstance().getVpnConfig();
            if (config == null)
                return;

            Builder builder = new Builder();
            builder.setConfigureIntent(config.configIntent);
            builder.setMtu(config.mtu);
            builder.setSession(config.sessionName);
            builder.addAddress("172.16.0.1", 24);
            builder.addRoute("0.0.0.0", 0);//default route

            if (config.dnsServers != null)
            {
                for (String dns : config.dnsServers)
                {
                    builder.addDnsServer(dns);
                }
            }

            if (config.blackList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                for (String packageName : config.blackList)
                {
                    try
                    {
                        // A failure for one package, such as one that is not installed, is logged
                        // and skipped so the remaining entries still apply.
                        builder.addDisallowedApplication(packageName);
                    } catch (Throwable th)
                    {
                        th.printStackTrace();
                    }
                }
            }
            try
            {
                ParcelFileDescriptor parcelDesc = builder.establish();
                // detachFd gives ownership of the descriptor to the native side, so closing
                // parcelDesc afterwards leaves the tunnel open.
                final int fd = parcelDesc.detachFd();

                SignalHelper.getInstance().connect(fd, config.host, config.ports, config.userId, config.userToken, config.key);
                parcelDesc.close();
            } catch (Throwable th)
            {
                th.printStackTrace();
            }
        }
    }
}
