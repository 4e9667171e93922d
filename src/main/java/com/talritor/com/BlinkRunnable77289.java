/*
 * Each run swaps currentTimeView between visible and invisible and inverts timeHidden, so repeated
 * runs blink it; a null view changes nothing.
 */
package com.talritor.com;

import android.view.View;

final class BlinkRunnable77289 implements Runnable
{
  final Audio77289 activity;

  BlinkRunnable77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void run()
  {
    if(activity.currentTimeView != null)
    {
      if(activity.timeHidden)
        activity.currentTimeView.setVisibility(View.VISIBLE);
      else
        activity.currentTimeView.setVisibility(View.INVISIBLE);

      activity.timeHidden = !activity.timeHidden;
    }
  }
}
