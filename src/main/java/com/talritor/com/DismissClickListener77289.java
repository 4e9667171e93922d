/*
 * Pressing any button of the dialog it serves sets the activity's showingTrackInfo to false,
 * whatever the which value.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener77289 implements DialogInterface.OnClickListener
{
  final Audio77289 activity;

  DismissClickListener77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.showingTrackInfo = false;
  }
}
