/*
 * When the dialog is cancelled, cancels a running track-info load by interrupting it. Clears its
 * task and pending item, then removes dialog 3.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener
{
	final Audio77246 activity;

	CancelTaskListener(Audio77246 activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		// With no task running, the cancel does nothing, and dialog 3 is left to its own
		// dismissal.
		if(activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(3);
		}
	}

}
