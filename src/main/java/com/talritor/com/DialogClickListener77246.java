/*
 * Any button on the dialog, whatever its which value, clears the activity's showingTrackInfo flag
 * and leaves the dialog's closing to the platform.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DialogClickListener77246 implements DialogInterface.OnClickListener
{
	final Audio77246 activity;

	DialogClickListener77246(Audio77246 activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}

}
