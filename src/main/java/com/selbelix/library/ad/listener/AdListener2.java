/*
 * Callbacks for a finished load: one for full-screen ads typed as BaseAd and one for native ads.
 */
package com.selbelix.library.ad.listener;

import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.BaseNativeAd;

public interface AdListener2 {

    /**
     * 广告加载成功时调用
     */
    void onAdLoaded(BaseAd ad);

    /**
     * native ad加载成功
     */
    void onNativeAdLoaded(BaseNativeAd nativeAd);

}
