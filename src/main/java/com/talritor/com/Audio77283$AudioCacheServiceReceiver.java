/*
 * Broadcast receiver whose onReceive only evaluates the activity's static cache-logging flag and
 * changes no state.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77283$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio77283 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio77283.isCacheLoggingEnabled();
    }
}
