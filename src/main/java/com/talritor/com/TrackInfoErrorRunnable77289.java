/*
 * Closes the progress dialog (id 3) and tells the user, by a long toast, that the track info could
 * not be got.
 */
package com.talritor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable77289 implements Runnable
{
  final Audio77289 activity;

  TrackInfoErrorRunnable77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void run()
  {
    activity.removeDialog(3);

    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
