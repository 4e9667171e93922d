/*
 * Broadcast receiver that holds an Audio77318 reference; its onReceive takes no action for any
 * intent it gets.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77318$AudioCacheServiceReceiver extends BroadcastReceiver {
  Audio77318 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
