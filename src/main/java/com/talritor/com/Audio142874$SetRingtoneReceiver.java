/*
 * Broadcast receiver registered for the ringtone service's RINGTONE_SET and ERROR actions. It
 * keeps the Audio142874 activity passed to its constructor but changes none of that activity's
 * state.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio142874$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio142874 activity;

	public Audio142874$SetRingtoneReceiver(Audio142874 activityParam)
	{
		activity = activityParam;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.talritor.com.SetRingtoneService.ERROR".equals(action);
		}
	}
}
