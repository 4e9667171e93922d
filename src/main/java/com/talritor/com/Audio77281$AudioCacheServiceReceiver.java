/*
 * Declares a broadcast receiver, linked to the audio activity, that accepts cache-service
 * broadcasts and takes no action on them.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77281$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio77281 activity;

	@Override
	public void onReceive(Context context, final Intent intent) {
		// cache broadcasts need no handling here
	}
}
