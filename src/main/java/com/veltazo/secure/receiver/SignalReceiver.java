/*
 * Caches a received referrer to a file, and starts an InviteThread from a referrer once
 * registration info exists.
 */
package com.veltazo.secure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.helper.SecureHelper;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.net.task.InviteThread;

import java.util.Map;

/**
 * 邀请调用
 */
public class SignalReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    //缓存到邀请文件
    String referrer = intent.getStringExtra("referrer");
    try {
      // If the write fails, the error is printed and the referrer is not kept.
      SignalUtil.writeFile(SecureHelper.getCacheFilePath(context, "referrer"), referrer);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs SecureStore registration info; if called before registration, it returns without doing
   * anything.
   */
  public static void handleReferrer(Context context, String referrer) {
    Map<String, String> map = SignalUtil.getReferrerMap(referrer);
    if (map == null || SecureStore.getRegisterInfo(context) == null) {
      return;
    }
    try {
      String utm_source = map.get("utm_source");
      String source = map.get("source");
      String inviter = map.get("uid");
      // A missing or non-numeric uid makes Long.parseLong throw, which is caught and only printed;
      // for a uid of 42 the inviter is 42L.
      InviteThread thread =
          new InviteThread(context, Long.parseLong(inviter), utm_source, source);
      thread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
