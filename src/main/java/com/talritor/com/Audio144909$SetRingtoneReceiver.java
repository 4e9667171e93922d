/*
 * Listens for the ringtone-setting service's success and error broadcasts for the activity whose
 * reference the constructor stores. onReceive reads the action, but neither outcome changes
 * anything.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio144909$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio144909 activity;

    public Audio144909$SetRingtoneReceiver(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // Neither result needs further handling in this activity.
        if ("com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.talritor.com.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
