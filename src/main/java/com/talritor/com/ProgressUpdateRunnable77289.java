/*
 * Copies the audio service's position to the seek bar and time text of Audio77289. While the
 * service plays, it posts progressUpdater to run again after 1000 ms.
 */
package com.talritor.com;

final class ProgressUpdateRunnable77289 implements Runnable
{
  final Audio77289 activity;

  ProgressUpdateRunnable77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void run()
  {
    if(activity.audioService != null)
    {
      if(activity.seekBar != null)
      {
        int position = activity.audioService.getCurrentPosition();

        if(position != -1)
        {
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          activity.seekBar.setProgress(position);
          // A position of -1 resets the text to 0:00.
          activity.setCurrentTime("0:00");
        }

        if(activity.audioService.isPlaying())
          activity.seekBar.postDelayed(activity.progressUpdater, 1000);
      }
    }
  }
}
