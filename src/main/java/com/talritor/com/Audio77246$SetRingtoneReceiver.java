/*
 * Receives the ringtone service's broadcasts for an Audio77246 activity. onReceive compares the
 * action with the set and error actions, and both branches are empty.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77246$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio77246 activity;

    public Audio77246$SetRingtoneReceiver(final Audio77246 activity) {
        // Final and set once by the constructor.
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.talritor.com.SetRingtoneService.ERROR".equals(action)) {
        }
    }

}
