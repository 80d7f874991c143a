/*
 * Response models print through GsonUtil, which is given their runtime class.
 */
package com.veltazo.secure.net.response;

import com.veltazo.lib.utils.GsonUtil;

public class BaseResponse {
  @Override
  public String toString() {
    return GsonUtil.model2String(this, this.getClass());
  }
}
