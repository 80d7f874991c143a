/*
 * Mutable data holder for one server's load, area, country, IP, obs_key and three boolean flags,
 * each read and written through a getter and setter that do no checking. With only the default
 * constructor, a new instance has load 0, null strings and false flags until its setters are
 * called.
 */
package com.veltazo.secure.vpn.model;

public class Server {
    private int load;
    private String area;
    private String country;
    private String ip;
    private String obs_key;
    private boolean is_vip;
    private boolean is_bt;
    private boolean is_running;

    /**
     * Starts at -1 instead of the int default, so getPingDelay returns -1, not 0, until
     * setPingDelay is called.
     */
    private int pingDelay = -1;

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public String getObs_key() {
        return obs_key;
    }

    public void setObs_key(String obs_key) {
        this.obs_key = obs_key;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean is_bt() {
        return is_bt;
    }

    public void setIs_bt(boolean is_bt) {
        this.is_bt = is_bt;
    }

    public boolean is_vip() {
        return is_vip;
    }

    public void setIs_vip(boolean is_vip) {
        this.is_vip = is_vip;
    }

    public boolean is_running() {
        return is_running;
    }

    public void setIs_running(boolean is_running) {
        this.is_running = is_running;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getPingDelay() {
        return pingDelay;
    }

    public void setPingDelay(int pingDelay) {
        this.pingDelay = pingDelay;
    }
}
