/*
 * On dialog cancel, stops a running trackInfoTask, interrupting its thread, and clears the task
 * and pendingItem before removing dialog 3; with no task nothing happens.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class CancelLoadListener77287 implements DialogInterface.OnCancelListener
{
  final Audio77287 activity;

  CancelLoadListener77287(Audio77287 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if(activity.trackInfoTask != null)
    {
      activity.trackInfoTask.cancel(true);
      activity.trackInfoTask = null;
      activity.pendingItem = null;
      activity.removeDialog(3);
    }
  }
}
