/*
 * Request models print through GsonUtil, which is given their runtime class.
 */
package com.veltazo.secure.net.request;

import com.veltazo.lib.utils.GsonUtil;

public class BaseRequest {
  @Override
  public String toString() {
    return GsonUtil.model2String(this, this.getClass());
  }
}
