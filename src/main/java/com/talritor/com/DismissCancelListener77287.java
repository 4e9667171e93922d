/*
 * On cancel of its dialog, resets the activity's showingTrackInfo flag to false; the dialog
 * argument is not used.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener77287 implements DialogInterface.OnCancelListener
{
  final Audio77287 activity;

  DismissCancelListener77287(Audio77287 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    activity.showingTrackInfo = false;
  }
}
