/*
 * Cancelling the dialog interrupts a pending loadTask, forgets it and its pendingItem, and removes
 * dialog 3; nothing is done when no task is set.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class CancelLoadListener77289 implements DialogInterface.OnCancelListener
{
  final Audio77289 activity;

  CancelLoadListener77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void onCancel(DialogInterface dialog)
  {
    if(activity.loadTask != null)
    {
      activity.loadTask.cancel(true);
      activity.loadTask = null;
      activity.pendingItem = null;
      activity.removeDialog(3);
    }
  }
}
