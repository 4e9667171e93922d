/*
 * Each run swaps timeCurrentView between visible and invisible and inverts timeHidden, so repeated
 * runs blink the time; a null view changes nothing.
 */
package com.talritor.com;

import android.view.View;

final class BlinkRunnable77318 implements Runnable
{
  final Audio77318 activity;

  BlinkRunnable77318(Audio77318 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    if(activity.timeCurrentView != null)
    {
      if(activity.timeHidden)
        activity.timeCurrentView.setVisibility(View.VISIBLE);
      else
        activity.timeCurrentView.setVisibility(View.INVISIBLE);

      activity.timeHidden = !activity.timeHidden;
    }
  }
}
