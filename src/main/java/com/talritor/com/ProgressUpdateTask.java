/*
 * Shows the service's playback position on the seek bar and time text. While playback continues,
 * it reposts the activity's seekUpdater each second.
 */
package com.talritor.com;

final class ProgressUpdateTask implements Runnable
{
	final Audio77287 activity;

	ProgressUpdateTask(Audio77287 activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		if(activity.audioService != null)
		{
			if(activity.seekBar != null)
			{
				int pos = activity.audioService.getCurrentPosition();
				// A position of -1 is still passed to the seek bar, but the text shows "0:00"
				// instead of formatting it.
				if(pos != -1)
				{
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText("0:00");
				}
				// Without a repost, updates stop once playback is not running.
				if(activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
			}
		}
	}

}
