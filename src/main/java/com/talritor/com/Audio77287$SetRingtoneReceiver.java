/*
 * Receiver for the two result broadcasts of SetRingtoneService after a setAsRingtone request. The
 * activity creates it with a back-reference, registers it in onStart and unregisters it in onStop.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77287$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio77287 activity;

	public Audio77287$SetRingtoneReceiver(final Audio77287 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();
		// Both results are currently ignored.
		if ("com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.talritor.com.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
