package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles replies from AudioCacheSaver. Saved, cancelled and failed saves all end the save and
 * then start any pending load, so a file switch is never left stuck behind a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(
			AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String receivedAction = intent.getAction();

		if ("com.talritor.com.AudioCacheSaver.broadcast.SAVED"
				.equals(receivedAction)) {
			String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
			if ((file == null) || (!file.equals(this.service.savingFile)))
				return;
			this.service.broadcastSaved(file);
			this.service.isSaving = false;
			this.service.savingFile = "";

			if ((this.service.pendingFile != null)
					&& (this.service.pendingFile.length() > 0)) {
				this.service.startLoad(this.service.pendingFile);
				// Already cleared by startLoad when the load starts; a load skipped because the
				// same file is loading is dropped here too.
				this.service.pendingFile = "";
			}
		} else if ("com.talritor.com.AudioCacheSaver.broadcast.CANCELLED"
				.equals(receivedAction)) {
			String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
			if ((file == null) || (!file.equals(this.service.savingFile)))
				return;
			this.service.broadcastCancelled(file);
			this.service.isSaving = false;
			this.service.savingFile = "";

			if ((this.service.pendingFile != null)
					&& (this.service.pendingFile.length() > 0)) {
				this.service.startLoad(this.service.pendingFile);
				this.service.pendingFile = "";
			}
		} else if ("com.talritor.com.AudioCacheSaver.broadcast.ERROR"
				.equals(receivedAction)) {
			String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
			if ((file == null) || (!file.equals(this.service.savingFile)))
				return;
			this.service.broadcastError();
			this.service.isSaving = false;
			this.service.savingFile = "";

			if ((this.service.pendingFile != null)
					&& (this.service.pendingFile.length() > 0)) {
				this.service.startLoad(this.service.pendingFile);
				this.service.pendingFile = "";
			}
		}
	}
}
