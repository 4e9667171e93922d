/*
 * Cancelling the dialog this is set on clears the activity's showingTrackInfo flag; nothing else
 * is changed.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DialogCancelListener77246 implements DialogInterface.OnCancelListener
{
	final Audio77246 activity;

	DialogCancelListener77246(Audio77246 activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}

}
