package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ringtone results are received but currently need no UI change.
 */
public class Audio77281$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio77281 activity;

	public Audio77281$SetRingtoneReceiver(final Audio77281 pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing to update once the ringtone is set
		} else if ("com.talritor.com.SetRingtoneService.ERROR".equals(action)) {
			// errors are not reported by this receiver
		}
	}

}
