/*
 * Same as ShowTrackInfoErrorTask for Audio77287: removes dialog 3 and shows a long failure toast.
 */
package com.talritor.com;

import android.widget.Toast;

final class ShowTrackInfoErrorTaskRelay implements Runnable
{
	final Audio77287 activity;

	ShowTrackInfoErrorTaskRelay(Audio77287 activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
