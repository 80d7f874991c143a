/*
 * Forwards a broadcast's referrer extra to SignalReceiver inside this app, once SignalUtil has
 * parsed it into a map.
 */
package com.veltazo.secure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltazo.lib.utils.SignalUtil;

import java.util.Map;

/**
 * 谷歌 referrer 渠道获取广播
 */
public class GoogleReferrerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String referrer = intent.getStringExtra("referrer");
      Map<String, String> map = SignalUtil.getReferrerMap(referrer);
      // Referrers that lack any of the three keys that SignalReceiver.handleReferrer reads are
      // ignored.
      if (map != null && map.containsKey("utm_source") && map.containsKey("source")
          && map.containsKey("uid")) {
        // The action is SignalReceiver's class name, and setPackage limits delivery to this app.
        Intent data = new Intent(SignalReceiver.class.getName());
        data.setPackage(context.getPackageName());
        data.putExtra("referrer", referrer);
        context.sendBroadcast(data);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
