/*
 * Cancelling the dialog it listens to sets showingTrackInfo on the given activity back to false;
 * nothing else is touched.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener77289 implements DialogInterface.OnCancelListener
{
  final Audio77289 activity;

  DismissCancelListener77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    activity.showingTrackInfo = false;
  }
}
