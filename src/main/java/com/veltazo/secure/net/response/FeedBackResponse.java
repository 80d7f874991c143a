/*
 * Reply to a feedback request that adds nothing to BaseResponse.
 */
package com.veltazo.secure.net.response;

public class FeedBackResponse extends BaseResponse {
}
