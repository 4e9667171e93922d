/*
 * Broadcast receiver type that holds an activity field; its onReceive returns without reading the
 * intent.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77287$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio77287 activity;

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	}
}
