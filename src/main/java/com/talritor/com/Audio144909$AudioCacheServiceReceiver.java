package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts but does nothing with them.
 */
public class Audio144909$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio144909 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cache broadcasts need no handling in this activity.
    }
}
