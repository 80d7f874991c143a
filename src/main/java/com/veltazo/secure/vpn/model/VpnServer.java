/*
 * Wraps one Server in a public mutable field that starts null.
 */
package com.veltazo.secure.vpn.model;

public class VpnServer {
    public Server server;
}
