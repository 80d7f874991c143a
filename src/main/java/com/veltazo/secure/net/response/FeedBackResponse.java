package com.veltazo.secure.net.response;

public class FeedBackResponse extends BaseResponse {

  /**
   * The id the server gave the stored feedback.
   */
  private long feedback_id;
}
