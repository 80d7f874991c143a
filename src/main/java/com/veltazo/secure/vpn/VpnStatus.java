package com.veltazo.secure.vpn;

/**
 * While the service is running, IDLE counts as connected as well as CONNECTED.
 */
public enum VpnStatus {
    IDLE,
    CONNECTING,
    CONNECTED,          // VPN 已连接
    ERROR,              // 无服务列表或准备错误
    FAIL,               // VPN 连接失败
    DISCONNECT,         // 已断开
    @Deprecated
    NET_ERROR           // 无网络
}
