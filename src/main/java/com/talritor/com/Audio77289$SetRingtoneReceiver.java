/*
 * Matches the ringtone service's RINGTONE_SET and ERROR actions, but both branches are empty, so
 * neither result, nor any other action, changes the activity.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77289$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio77289 activity;

	public Audio77289$SetRingtoneReceiver(Audio77289 audio) {
		super();
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.talritor.com.SetRingtoneService.ERROR".equals(action)) {

		}	
	}
}
