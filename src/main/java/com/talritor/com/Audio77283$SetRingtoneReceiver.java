/*
 * Receives the ringtone service's finished and error broadcasts and works out whether the request
 * ended, but keeps no state and updates no view.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77283$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio77283 activity;
    
    public Audio77283$SetRingtoneReceiver(Audio77283 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        boolean isFinished = "com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action);
        if (!isFinished) {
            isFinished = "com.talritor.com.SetRingtoneService.ERROR".equals(action);                
        }
    }
}
