/*
 * Closes dialog 3 and shows a long toast saying track information could not be retrieved.
 */
package com.talritor.com;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
	final Audio77246 activity;

	ShowTrackInfoErrorTask(Audio77246 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
