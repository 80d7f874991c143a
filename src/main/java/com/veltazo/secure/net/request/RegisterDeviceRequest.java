/*
 * Holds the device and app details for a registration request, filled through setters and printed
 * with the inherited toString. Only dev_imsi and dev_imei carry @Nullable, which marks them as
 * values that may be absent. The annotation is not enforced at run time, and no field is checked
 * here.
 */
package com.veltazo.secure.net.request;

import android.support.annotation.Nullable;

public class RegisterDeviceRequest extends BaseRequest {
  private String dev_id;
  private String dev_model;
  private String dev_manufacturer;
  private String dev_lang;
  private String dev_os;

  /**
   * Annotation only: tools may warn on unchecked use, but a null is stored and returned as given.
   */
  @Nullable
  private String dev_imsi;

  @Nullable
  private String dev_imei;

  private String dev_country;

  private String app_package;
  private String app_ver_name;
  /**
   * Primitive, so an unset value reads as 0 rather than null.
   */
  private int app_ver_code;

  public String getDev_id() {
    return dev_id;
  }

  public void setDev_id(String dev_id) {
    this.dev_id = dev_id;
  }

  public String getDev_model() {
    return dev_model;
  }

  public void setDev_model(String dev_model) {
    this.dev_model = dev_model;
  }

  public String getDev_manufacturer() {
    return dev_manufacturer;
  }

  public void setDev_manufacturer(String dev_manufacturer) {
    this.dev_manufacturer = dev_manufacturer;
  }

  public String getDev_lang() {
    return dev_lang;
  }

  public void setDev_lang(String dev_lang) {
    this.dev_lang = dev_lang;
  }

  public String getDev_os() {
    return dev_os;
  }

  public void setDev_os(String dev_os) {
    this.dev_os = dev_os;
  }

  public String getDev_imsi() {
    return dev_imsi;
  }

  /**
   * Accepts null, as the field's annotation allows.
   */
  public void setDev_imsi(String dev_imsi) {
    this.dev_imsi = dev_imsi;
  }

  public String getDev_imei() {
    return dev_imei;
  }

  public void setDev_imei(String dev_imei) {
    this.dev_imei = dev_imei;
  }

  public String getDev_country() {
    return dev_country;
  }

  public void setDev_country(String dev_country) {
    this.dev_country = dev_country;
  }

  public String getApp_package() {
    return app_package;
  }

  public void setApp_package(String app_package) {
    this.app_package = app_package;
  }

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
}
