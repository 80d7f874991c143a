/*
 * The callbacks VpnManager uses to report one connect and disconnect cycle. A disconnect turns
 * setStatusEnabled off and on and ends in onReady. A connect may first stop at consent,
 * registration or onIdle. A started attempt ends with its server or as a recorded failure, and may
 * switch to a backup server on the way.
 */
package com.veltazo.secure.vpn.listener;

import com.veltazo.secure.vpn.VpnStatus;
import com.veltazo.secure.vpn.model.VpnServer;

/**
 * VPN state callbacks from VpnManager, always on the main thread.
 */
public interface VpnListener {

    /**
     * The tunnel is down after a disconnect.
     */
    void onReady();

    /**
     * False while a disconnect runs, true when it ended.
     */
    void setStatusEnabled(boolean enabled);

    /**
     * Connect needs the user's VPN consent first.
     */
    void onConnectClick();

    /**
     * The device must register before it may connect.
     */
    void onServicesInvalid();

    void onVpnStateChanged(VpnStatus state);

    /**
     * A connect attempt has started.
     */
    void onDisconnect();

    /**
     * Connect was pressed while connecting.
     */
    void onShowConfirm();

    /**
     * The tunnel is up on this server.
     */
    void onVpnDisconnected(VpnServer server);

    /**
     * A connect attempt failed and was recorded.
     */
    void onConnectRecorded();

    /**
     * Connect could not start (no server list or no VPN support).
     */
    void onIdle();

    /**
     * A backup server replaces the one that failed.
     */
    void onServerChanged(VpnServer server);

    void onServerSelected(VpnServer server);

    void onProgressDurationChange(boolean isConnectedFromTile);

    /**
     * A file-sharing app runs and the server does not allow it.
     */
    void onP2pWarning();

    /**
     * Connect was pressed while connected.
     */
    void onDisconnectAd();
}
