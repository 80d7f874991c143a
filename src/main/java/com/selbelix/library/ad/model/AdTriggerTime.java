/*
 * Plain bean of eleven int settings, one per app event or user action, each read and written
 * through a matching getter and setter. No setter validates its value or has side effects.
 */
package com.selbelix.library.ad.model;

public class AdTriggerTime {
    //基础配置：
    private int start_app;	//打开app
    private int vpn_conn_succ;	//vpn连接成功
    private int vpn_disconnect;	//vpn断连
    private int exit_app;		//退出app
    private int back_app;		//退回桌面
    private int screen_on;	//开屏
    private int home_ad;		//welcome页广告
    //行为配置：
    private int go_to_play;	//点击app内比较了多个线路，弹框后，跳转至离开应用 (打开其他app)
    private int rate_us_succ;	//5星好评成功
    private int min_limit_conn_succ;    //最小vpn连接广告限制时间, 单位：分钟，-1：不开启
    private int vpn_disconnect_succ; //切换地区vpn断连，以及vpn自动链接wifi变化

    /**
     * Fields never assigned keep Java's default of 0, so a stored 0 cannot be told apart from a
     * setting that was never supplied.
     */
    public int getStart_app() {
        return start_app;
    }
    public void setStart_app(int start_app) {
        this.start_app = start_app;
    }
    public int getVpn_conn_succ() {
        return vpn_conn_succ;
    }
    public void setVpn_conn_succ(int vpn_conn_succ) {
        this.vpn_conn_succ = vpn_conn_succ;
    }
    public int getVpn_disconnect() {
        return vpn_disconnect;
    }
    public void setVpn_disconnect(int vpn_disconnect) {
        this.vpn_disconnect = vpn_disconnect;
    }
    public int getExit_app() {
        return exit_app;
    }
    public void setExit_app(int exit_app) {
        this.exit_app = exit_app;
    }
    public int getBack_app() {
        return back_app;
    }
    public void setBack_app(int back_app) {
        this.back_app = back_app;
    }
    public int getScreen_on() {
        return screen_on;
    }
    public void setScreen_on(int screen_on) {
        this.screen_on = screen_on;
    }
    public int getHome_ad() {
        return home_ad;
    }
    public void setHome_ad(int home_ad) {
        this.home_ad = home_ad;
    }
    public int getGo_to_play() {
        return go_to_play;
    }
    public void setGo_to_play(int go_to_play) {
        this.go_to_play = go_to_play;
    }
    public int getRate_us_succ() {
        return rate_us_succ;
    }
    public void setRate_us_succ(int rate_us_succ) {
        this.rate_us_succ = rate_us_succ;
    }
    /**
     * Returns the raw stored value; callers must handle the -1 off case themselves, since nothing
     * here checks it.
     */
    public int getMin_limit_conn_succ() {
        return min_limit_conn_succ;
    }
    /**
     * Accepts any int, including negatives other than -1, with no range check.
     */
    public void setMin_limit_conn_succ(int min_limit_conn_succ) {
        this.min_limit_conn_succ = min_limit_conn_succ;
    }
    public int getVpn_disconnect_succ() {
        return vpn_disconnect_succ;
    }
    public void setVpn_disconnect_succ(int vpn_disconnect_succ) {
        this.vpn_disconnect_succ = vpn_disconnect_succ;
    }
}
