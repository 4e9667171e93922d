/*
 * Reacts only to user drags while audioService is set. A drag seeks the service only when
 * isPlayingPlaylist holds, and setTimeCurrent always receives the formatted drag position.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class SeekBarListener77318 implements SeekBar.OnSeekBarChangeListener
{
  final Audio77318 activity;

  SeekBarListener77318(Audio77318 activity)
  {
    this.activity = activity;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if(fromUser && (activity.audioService != null))
    {
      if(activity.isPlayingPlaylist())
        activity.audioService.seekTo(progress);

      activity.setTimeCurrent(TimeFormatter.format(progress));
    }
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
