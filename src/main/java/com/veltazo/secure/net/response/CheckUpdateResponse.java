/*
 * Holds a version-check reply: the version name and code, app_ver_min, a description and a
 * creation time.
 */
package com.veltazo.secure.net.response;

public class CheckUpdateResponse extends BaseResponse {
  private String app_ver_name;
  private int app_ver_code;
  /**
   * These primitive ints read 0 when unset, so a 0 cannot be told apart from a missing value.
   */
  private int app_ver_min;
  private String desc;
  /**
   * Kept as raw text; no date parsing is done here.
   */
  private String create_time;

  public String getApp_ver_name() {
    return app_ver_name;
  }

  public void setApp_ver_name(String app_ver_name) {
    this.app_ver_name = app_ver_name;
  }

  public int getApp_ver_code() {
    return app_ver_code;
  }

  public void setApp_ver_code(int app_ver_code) {
    this.app_ver_code = app_ver_code;
  }

  public int getApp_ver_min() {
    return app_ver_min;
  }

  public void setApp_ver_min(int app_ver_min) {
    this.app_ver_min = app_ver_min;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getCreate_time() {
    return create_time;
  }

  public void setCreate_time(String create_time) {
    this.create_time = create_time;
  }
}
