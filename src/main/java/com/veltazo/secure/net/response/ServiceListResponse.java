/*
 * Holds a server list reply: a ConfigBean and a list of Server entries.
 */
package com.veltazo.secure.net.response;

import com.veltazo.secure.vpn.model.Server;

import java.util.List;

public class ServiceListResponse extends BaseResponse {

  /**
   * Null until set; callers must check it before reading.
   */
  private ConfigBean config;
  private List<Server> server;

  public ConfigBean getConfig() {
    return config;
  }

  public void setConfig(ConfigBean config) {
    this.config = config;
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  public List<Server> getServer() {
    return server;
  }

  public void setServer(List<Server> server) {
    this.server = server;
  }

  /**
   * Static, so it can be created without an enclosing ServiceListResponse instance.
   */
  public static class ConfigBean {

    /**
     * Reads 0 when unset.
     */
    private int tun_mtu;
    private List<String> dns_server;
    /**
     * Lists of Integer, each null until set.
     */
    private List<Integer> udp;
    private List<Integer> tcp;

    public int getTun_mtu() {
      return tun_mtu;
    }

    public void setTun_mtu(int tun_mtu) {
      this.tun_mtu = tun_mtu;
    }

    public List<String> getDns_server() {
      return dns_server;
    }

    public void setDns_server(List<String> dns_server) {
      this.dns_server = dns_server;
    }

    public List<Integer> getUdp() {
      return udp;
    }

    public void setUdp(List<Integer> udp) {
      this.udp = udp;
    }

    public List<Integer> getTcp() {
      return tcp;
    }

    public void setTcp(List<Integer> tcp) {
      this.tcp = tcp;
    }
  }
}
