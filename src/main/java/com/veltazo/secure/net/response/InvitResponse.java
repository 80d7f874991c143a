/*
 * Carries one long invite_id, which reads 0 until set.
 */
package com.veltazo.secure.net.response;

public class InvitResponse extends BaseResponse {

  private long invite_id;

  public long getInvite_id() {
    return invite_id;
  }

  public void setInvite_id(long invite_id) {
    this.invite_id = invite_id;
  }
}
