/*
 * Holds the device identity from a registration reply, mapping the JSON keys auth_id and
 * auth_token onto two long fields.
 */
package com.veltazo.secure.net.response;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceResponse extends BaseResponse {

  @SerializedName("auth_id")
  private long dev_id;

  @SerializedName("auth_token")
  private long dev_token;

  public long getDev_id() {
    return dev_id;
  }

  public void setDev_id(long dev_id) {
    this.dev_id = dev_id;
  }

  public long getDev_token() {
    return dev_token;
  }

  public void setDev_token(long dev_token) {
    this.dev_token = dev_token;
  }

  @Override
  public String toString() {
    // Returned when building the JSON fails, so callers may get an empty string.
    String ret = "";
    try {
      JSONObject jsonObject = new JSONObject();
      // Writes the same key names as the @SerializedName mappings, so the output matches the
      // server's form.
      jsonObject.put("auth_id", dev_id);
      jsonObject.put("auth_token", dev_token);
      return jsonObject.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return ret;
  }
}
