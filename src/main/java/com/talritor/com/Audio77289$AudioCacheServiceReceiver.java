/*
 * Broadcast receiver whose onReceive returns at once, so any cache service broadcast it gets
 * changes nothing in the activity.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77289$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio77289 activity;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// cache service broadcasts are currently ignored
	}
}
