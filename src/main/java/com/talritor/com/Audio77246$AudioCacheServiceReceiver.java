/*
 * Broadcast receiver linked to an Audio77246 activity through a package-visible field; onReceive
 * only copies that field into a local variable.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77246$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio77246 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Audio77246 activity = this.activity;
    }
}
