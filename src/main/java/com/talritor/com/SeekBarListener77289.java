/*
 * Handles user drags on the seek bar while the screen's audioService is set. The service seeks
 * only if isPlayingPlaylist is true, and the time label shows the dragged position either way.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class SeekBarListener77289 implements SeekBar.OnSeekBarChangeListener
{
  final Audio77289 activity;

  SeekBarListener77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if(fromUser && (activity.audioService != null))
    {
      if(activity.isPlayingPlaylist())
        activity.audioService.seekTo(progress);

      activity.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
