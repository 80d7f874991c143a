/*
 * Holds a feedback submission: the eleven device and app fields of RegisterDeviceRequest, plus the
 * user's network, email, a free-text comment and a list of issue strings. Callers fill it through
 * the setters and print it with the inherited toString. There is no @SerializedName here, so a
 * Gson mapping uses these snake_case field names as its keys, and renaming a field changes the
 * wire format.
 */
package com.veltazo.secure.net.request;

import java.util.List;

public class FeedBackRequest extends BaseRequest {
  private String dev_id;
  private String dev_model;
  private String dev_manufacturer;
  private String dev_lang;
  private String dev_os;
  private String dev_imsi;
  private String dev_imei;
  private String dev_country;
  private String app_package;
  private String app_ver_name;
  /**
   * Stays 0 when never set, while the String fields stay null.
   */
  private int app_ver_code;
  private String user_network;
  /**
   * Kept as given; no format check is done here.
   */
  private String user_email;
  private String comment;
  /**
   * Null until setIssues is called.
   */
  private List<String> issues;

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

  public String getUser_network() {
    return user_network;
  }

  public void setUser_network(String user_network) {
    this.user_network = user_network;
  }

  public String getUser_email() {
    return user_email;
  }

  public void setUser_email(String user_email) {
    this.user_email = user_email;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Returns the stored list itself, so changes made through it alter this request.
   */
  public List<String> getIssues() {
    return issues;
  }

  /**
   * Keeps the caller's list rather than a copy, so later changes to that list show up in this
   * request.
   */
  public void setIssues(List<String> issues) {
    this.issues = issues;
  }
}
