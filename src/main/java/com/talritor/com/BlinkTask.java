/*
 * Toggles whether the activity's current-time view is shown each time it runs. timeHidden
 * remembers the current state between runs.
 */
package com.talritor.com;

import android.widget.TextView;

final class BlinkTask implements Runnable
{
	final Audio77287 activity;

	BlinkTask(Audio77287 activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		// With no time view, timeHidden is left unflipped.
		if(activity.currentTimeView != null)
		{
			if(activity.timeHidden)
				activity.currentTimeView.setVisibility(TextView.VISIBLE);
			else
				activity.currentTimeView.setVisibility(TextView.INVISIBLE);
			activity.timeHidden = !activity.timeHidden;
		}
	}

}
