package com.veltazo.lib.model;

public class Ping implements Comparable<Ping>
{
    public final static int INVALID_PING = -1;
    public String ip;
    public String key;
    public int pingDelay;

    public Ping(String ip, String key)
    {
        this.ip = ip;
        this.key = key;
        // Stays -1 until testPing writes a measured delay.
        this.pingDelay = INVALID_PING;
    }

    @Override
    public String toString()
    {
        return "Ping{" +
                "ip='" + ip + '\'' +
                ", key='" + key + '\'' +
                ", pingDelay=" + pingDelay +
                '}';
    }

    /**
     * Negative delays sort before any measured one and equal each other; the rest sort in
     * ascending order. Example: delays 30, -1, 12 sort to -1, 12, 30.
     */
    @Override
    public int compareTo(Ping another) {
        int result;
        if (pingDelay < 0) {
            result = another.pingDelay < 0 ? 0 : -1;
        } else {
            if (another.pingDelay < 0) {
                result = 1;
            } else {
                result = pingDelay < another.pingDelay ? -1 : (pingDelay == another.pingDelay ? 0 : 1);
            }
        }
        return result;
    }
}
