/*
 * Declares a broadcast receiver that keeps a package-visible reference to the Audio142874
 * activity.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio142874$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio142874 activity;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
}
