/*
 * Acts on seek bar moves only when they come from the user and the screen's audioService is set.
 * Then the label always shows the dragged time, but the service seeks only while isPlayingPlaylist
 * holds.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class SeekBarListener77287 implements SeekBar.OnSeekBarChangeListener
{
	final Audio77287 activity;

	SeekBarListener77287(Audio77287 activity)
	{
		this.activity = activity;
	}

	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}

	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
	{
		if(fromUser && activity.audioService != null)
		{
			if(activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

}
