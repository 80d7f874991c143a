/*
 * Builds an endpoint URL from the server URL held by SecureHelper, or from a built-in default when
 * that is null or empty, followed by a fixed versioned path for the endpoint.
 */
package com.veltazo.secure.net.api;

import android.text.TextUtils;

import com.veltazo.secure.helper.SecureHelper;

public class UrlBuilder {

  public enum Endpoint {
    Activited, Servers, Invite, Feedback, Updates, Scan
  }

  public static String getUrl(Endpoint endpoint) {
    StringBuilder builder = new StringBuilder();
    String baseUrl = SecureHelper.getServerUrl();
    // The base must end in a slash, because the paths below are appended without one.
    builder.append(TextUtils.isEmpty(baseUrl) ? "https://api.service.example/" : baseUrl);

    if (endpoint == Endpoint.Activited) {
      builder.append("v2/device/");
    } else if (endpoint == Endpoint.Servers) {
      // The country value is left empty for the caller to append.
      builder.append("v2/server/?country=");
    } else if (endpoint == Endpoint.Invite) {
      builder.append("v2/invite/");
    } else if (endpoint == Endpoint.Feedback) {
      builder.append("v2/feedback/");
    } else if (endpoint == Endpoint.Updates) {
      builder.append("v2/version/");
    } else if (endpoint == Endpoint.Scan) {
      builder.append("v2/scan/");
    }
    return builder.toString();
  }
}
