package com.talritor.com;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track-info dialog is cancelled.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio77285 activity;

	DialogCancelListener2(Audio77285 activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}

}
