/*
 * Receiver that Audio77318 registers for SetRingtoneService's done and error broadcasts, and which
 * takes no action on either of them.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77318$SetRingtoneReceiver extends BroadcastReceiver {
  final Audio77318 activity;

  public Audio77318$SetRingtoneReceiver(Audio77318 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // ringtone results need no handling here
  }
}
