/*
 * A click on any dialog button clears the activity's showingTrackInfo flag; the which argument is
 * not consulted at all.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener77287 implements DialogInterface.OnClickListener
{
  final Audio77287 activity;

  DismissClickListener77287(Audio77287 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.showingTrackInfo = false;
  }
}
