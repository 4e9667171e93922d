/*
 * Restores the stored vertical offset of the track-info scroll view. The horizontal position is
 * always zero.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable
{
	final Audio77246 activity;
	final ScrollView scrollView;

	ScrollToPositionTask(Audio77246 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public final void run() 
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
